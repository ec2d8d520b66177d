/*
 * Renders identity-card images from a card-info object, for three certificate types. Each type has
 * its own front and back template asset. Field text and the decoded portrait are drawn onto the
 * front template, and fields are drawn onto the back template for some types. Both sides are
 * written as JPEG data under storePath, the front to idcardF.bmp and the back to idcardB.bmp. The
 * front is then read back from disk and stacked above the back by compositeImages. When SAVEPHOTO
 * is 1, the combined image is also saved as <name>.bmp after fileInStorePath checks the name.
 * saveMyBitmap is a separate PNG re-encoder for one fixed source file.
 */
package com.peltavel.usb.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

/**
 * Stateless holder of static helpers; each call builds its own canvases and paints, but all render
 * calls reuse the same idcardF.bmp and idcardB.bmp paths under storePath.
 */
public class GetImg {
	
		
	/**
	 * Builds storePath/name.bmp and requires its canonical parent to be the canonical storePath.
	 * For example, a name of "a/b" gives parent storePath/a, and "../x" resolves above storePath;
	 * both are rejected with an IOException.
	 */
	private static File fileInStorePath(String storePath, String name) throws IOException {
		File f = new File(storePath+ "/"+name+".bmp");
		File base = new File(storePath + "/").getCanonicalFile();
		File parent = f.getParentFile();
		// A null parent or any parent other than the canonical base means the name held a
		// separator or a relative step, so the file would land outside storePath.
		if (parent == null || !parent.getCanonicalFile().equals(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return f;
	}

	/**
	 * Decodes the fixed file wltlib/zp.bmp under external storage and re-encodes it as PNG at
	 * quality 100 to the full path bitName.
	 */
	public static void saveMyBitmap(String bitName){
		 
          FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+"/wltlib/zp.bmp");
	          //解码图片
	          Bitmap bitmap =  BitmapFactory.decodeStream(fileInputStream);
	          //关闭文件
	          fileInputStream.close();
	          // bitName is used as a complete path here, not joined to a directory, and any
	          // existing file there is deleted before the stream recreates it.
	          File f = new File(bitName);
	          //若文件存在，删除文件
	          if(f.exists()){
	              f.delete();
	          }
	          //文件输出流
	          FileOutputStream fOut = new FileOutputStream(f); //文件不存在,会自动创建
	          //图片的压缩输出
	          bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	          //清理文件缓存
	          fOut.flush();
	          //关闭输出流
	          fOut.close();
		} catch (Exception e) {
			// Every failure here, including a missing source file or a null decode result, is
			// printed and swallowed, so the caller gets no signal that the copy failed.
			e.printStackTrace();
		}
          
    
    } 
	
	/* 根据正反面图片拼接身份证照片
	 * */
    public static Bitmap compositeImages(Bitmap bmp1, Bitmap bmp2) {
		 // The result takes bmp1's width and config and the summed heights; for two 329x210 sides
		 // it is 329x420, and any part of bmp2 wider than bmp1 is clipped.
		 Bitmap tempmap = Bitmap.createBitmap(bmp1.getWidth(),bmp1.getHeight() + bmp2.getHeight(), bmp1.getConfig());
		 Paint paint = new Paint();
		 Canvas canvas = new Canvas(tempmap);
	     canvas.drawBitmap(bmp1, 0,0,paint);
	     // The first side was drawn with a plain paint; the second is drawn in DARKEN mode, so
	     // each channel keeps the darker of the back image and what is already on the canvas.
	     PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
	     paint.setXfermode(mode);
	     // The back starts one row below the front's last row, at y = 210 for a 210-high front.
	     canvas.drawBitmap(bmp2,0,bmp1.getHeight()+1,paint);
	     return tempmap;
}
    
    /**
     * 生成本地图片文件
     */
    public static Bitmap ShowBmp(HkIDCardInfo mIDCardItem,Context context,int SAVEPHOTO,String storePath,Bitmap wltdecodeResult) throws IOException {
    	//港澳台
    	if("J".equals(mIDCardItem.getcertType())){
    		// Certificate type "J" is handed off entirely to ShowHKBmp and type "I" to
    		// ShowForeignerBmp; every other type, including null, falls through to the layout
    		// below.
    		return ShowHKBmp(mIDCardItem,context,SAVEPHOTO,storePath,wltdecodeResult);
    	}
    	//外国居留证
    	else if("I".equals(mIDCardItem.getcertType())){
    		return ShowForeignerBmp(mIDCardItem,context,SAVEPHOTO,storePath,wltdecodeResult);
    	}
    	//身份证
    	else{
    		// One stream variable is reused by the three file-writing blocks; each block resets it
    		// and closes it in its own finally.
    		OutputStream os = null;
	    	//地址打印分行
	        int len =0;
	        String addrtmp = "";
	        String addr1 = "";
	        String addr2 = "";
	        String addr3 = "";
	        double letterLen = 0.0;
	    	//初始化Paint

	    	Paint amyPaint = new Paint();

	    	    	// A people name of exactly "1" makes the method return null before any asset
	    	    	// is opened or any file is written.
	    	    	if("1".equals(mIDCardItem.getPeopleName())){
	    			return null;
	    		}
	    	else{
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		    	// An IOException from opening the template asset propagates to the caller;
		    	// storePath is not touched in that case.
		    	Bitmap 	bitmap = BitmapFactory.decodeStream(context.getResources().getAssets().open("f.bmp"));
		        // The front canvas is RGB_565, so it has no alpha channel and everything drawn on
		        // it is opaque.
		        Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.RGB_565);
		        int maxWidth = bitmap.getWidth();
		        int maxHeight = bitmap.getHeight();

		        // Positions are written in a 329x210 reference frame; 152341 equals 329 squared
		        // plus 210 squared, so amyRatio is the template diagonal over the reference
		        // diagonal. A 658x420 template gives 2.0 for all three ratios.
		        float amyRatio = (float) Math.sqrt((maxWidth*maxWidth + maxHeight*maxHeight) /152341f) ;
		        float widthRatio = maxWidth/329f;
		        float heightRatio = maxHeight/210f;

		        Canvas amyCanvas = new Canvas(tempBitmap);
		        amyCanvas.drawBitmap(bitmap, 0, 0, amyPaint);
		        /*设置画笔颜色和大小*/
		    	int color = Color.argb(0, 71, 95, 155);
		    	// The color's zero alpha is overridden by setAlpha(255) a few lines later, so the
		    	// label text is drawn opaque.
		    	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    	mPaint.setTextAlign(Paint.Align.LEFT);
		    	mPaint.setColor(color);
		    	mPaint.setAntiAlias(true);
		    	mPaint.setDither(true);
		    	mPaint.setAlpha(255);
		    	mPaint.setStyle(Paint.Style.FILL);
		        mPaint.setTextSize(13*amyRatio);
		        //设置前九行字段说明信息
		    	amyCanvas.drawText("姓  名",widthRatio*23, heightRatio*39, mPaint);
		    	amyCanvas.drawText("性  别",widthRatio*23, heightRatio*66, mPaint);
		    	amyCanvas.drawText("民  族",widthRatio*98, heightRatio*66, mPaint);
		    	amyCanvas.drawText("出  生",widthRatio*23, heightRatio*92, mPaint);
		    	amyCanvas.drawText("年",widthRatio*98, heightRatio*92, mPaint);
		    	amyCanvas.drawText("月",widthRatio*131, heightRatio*92, mPaint);
		    	amyCanvas.drawText("日",widthRatio*165, heightRatio*92, mPaint);
		    	amyCanvas.drawText("住  址",widthRatio*23, heightRatio*115, mPaint);
		    	amyCanvas.drawText("公民身份号码",widthRatio*23, heightRatio*184, mPaint);
		    	mPaint.setColor(Color.BLACK);
		    	mPaint.setTextSize(14*amyRatio);
		    	amyCanvas.drawText(mIDCardItem.getPeopleName(), 66*widthRatio, 38*heightRatio, mPaint);
		    	//设置第十行信息 
		    	mPaint.setTextSize(13*amyRatio);
		    	amyCanvas.drawText(mIDCardItem.getSex(), 66*widthRatio, 65*heightRatio, mPaint);
		    	amyCanvas.drawText(mIDCardItem.getPeople(), 138*widthRatio, 65*heightRatio, mPaint);
		    	// The birthday is formatted as yyyyMMdd, so the fixed substring offsets below pick
		    	// the year, month and day.
		    	String birthdate=sdf.format(mIDCardItem.getBirthDay());
		    	amyCanvas.drawText(birthdate.substring(0,4), 66*widthRatio, heightRatio*92, mPaint);
		        // A leading zero in the month is dropped and the single digit is moved right:
		        // "19900305" draws "3" at x 119, while "19901125" draws "11" at x 116.
		        if(birthdate.substring(4,5).endsWith("0")){
		        	amyCanvas.drawText(birthdate.substring(5,6), widthRatio*119, heightRatio*92, mPaint);
				    }
		        else{
		        	amyCanvas.drawText(birthdate.substring(4,6), widthRatio*116, heightRatio*92, mPaint);
				    }
		        // The day follows the same rule, so "05" draws "5" at x 153 and "25" draws "25" at
		        // x 150.
		        if(birthdate.substring(6,7).endsWith("0")){
		        	amyCanvas.drawText(birthdate.substring(7,8), 153*widthRatio, heightRatio*92, mPaint);
				    }
		        else{
		        	amyCanvas.drawText(birthdate.substring(6,8), 150*widthRatio, heightRatio*92, mPaint);
				    }
		        addrtmp = mIDCardItem.getAddr();
		        //对地址进行分行打印
		        while(true){
		        	if(len==addrtmp.length()){
		        		break;
		        	}
		        	else{
		        		if(Character.isDigit(addrtmp.charAt(len))){
		        			letterLen+=0.5;
		        		}
		        		else{
		        			letterLen+=1;
		        		}
		        		// Characters with a running weight up to 11 go on line one and up to 22 on
		        		// line two. Everything past 22 goes on line three without a further limit.
		        		if(letterLen<=11){
		        			addr1+=addrtmp.charAt(len);
			            }
		        		else if(letterLen<=22){	
		        			addr2+=addrtmp.charAt(len);
		        		}
		        		else{
		        			addr3+=addrtmp.charAt(len);
		        		    }
		        		len++;
		            }
		        }
		        //打印地址信息
		        amyCanvas.drawText(addr1, 66*widthRatio, heightRatio*115, mPaint);
		        amyCanvas.drawText(addr2, 66*widthRatio, heightRatio*137, mPaint);
		        amyCanvas.drawText(addr3, 66*widthRatio, heightRatio*157, mPaint);
		        //对身份证号码进行字符宽度的调整
		        mPaint.setTextSize(14*amyRatio);
		        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		        mPaint.setStrokeWidth(3);
		        // The bold, wider-scaled paint is used only for the ID number and stays set until
		        // mPaint.reset() before the back side is drawn.
		        mPaint.setTextScaleX(1.2f);
		        amyCanvas.drawText(mIDCardItem.getIDCard(), widthRatio*115, heightRatio*183, mPaint);
		
		        amyCanvas.save();
		        amyCanvas.restore();
		        //获取照片背景并设置为透明色
		        Matrix amyMatrix = new Matrix();
		        amyMatrix.postScale(widthRatio, heightRatio); 
		        // The portrait pixel at (5,5) is taken as the background key; only pixels that
		        // differ exactly from it are copied, so that background does not cover the
		        // template.
		        int BlackColor = wltdecodeResult.getPixel(5, 5);
		        Paint paint = new Paint();
		        for(int i=0;i<wltdecodeResult.getWidth();i++){
		            // The last three rows of the portrait are never copied.
		            for(int j=0;j<wltdecodeResult.getHeight()-3;j++)        {
		                if(wltdecodeResult.getPixel(i, j)!=BlackColor){
		                    paint.setColor(wltdecodeResult.getPixel(i, j));
		                    // Pixels are copied one to one without scaling; only the start offset
		                    // of (211, 31) reference units is scaled to the template.
		                    amyCanvas.drawPoint(i+widthRatio*211, j+heightRatio*31, paint);
		                }
		            }
		        }
		        paint.reset();
		        amyCanvas.save();
		        amyCanvas.restore();
		        try {
		    	    
		    		     // The front is saved so it can be decoded again below; the content is
		    		     // JPEG data even though the name ends in .bmp.
		    		     File f = new File(storePath+"/idcardF.bmp");
		    		     f.createNewFile();
		    		     os = null;
		    			 os = new FileOutputStream(f);
		    			 tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		    	         
		    	    } catch (FileNotFoundException e) {
		    	    	// A FileNotFoundException, such as a missing storePath directory, goes to
		    	    	// the caller; other IOExceptions are only printed and the method goes on.
		    	    	throw e;
		    	    } catch (IOException e) {
		    			e.printStackTrace();
		    		} finally {
		    			if (os != null) {
		    				try {
		    					os.flush();
		    					os.close();
		    				} catch (IOException e) {
		    				}
		    			}
		    		}
		        //背面图片
		        bitmap = BitmapFactory.decodeStream(context.getResources().getAssets().open("b.bmp"));		        
		        // The back canvas is ARGB_8888, unlike the RGB_565 front; compositeImages later
		        // takes its config from the front.
		        Bitmap tempBitmap1 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
		        maxWidth = tempBitmap.getWidth();
		        maxHeight = tempBitmap.getHeight();

		        amyRatio = (float)Math.sqrt((maxWidth*maxWidth + maxHeight*maxHeight) /152341f) ;
		        widthRatio = maxWidth/329f;
		        heightRatio = maxHeight/210f;

		        amyCanvas = new Canvas(tempBitmap1);
		        amyCanvas.drawBitmap(bitmap, 0, 0, amyPaint);
		        // The reset clears the bold typeface, stroke width and 1.2 text scale used for the
		        // ID number, so the back starts from default paint settings.
		        mPaint.reset();
		    	mPaint.setTextAlign(Paint.Align.LEFT);
		    	mPaint.setColor(Color.BLACK);
		    	mPaint.setAntiAlias(true);
		    	mPaint.setDither(true);
		    	mPaint.setAlpha(255);
		    	mPaint.setStyle(Paint.Style.FILL);
		        mPaint.setTextSize(13*amyRatio);
		        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		    	amyCanvas.drawText("签发机关", 68*widthRatio, 169*heightRatio, mPaint);
		    	amyCanvas.drawText("有效期限", 68*widthRatio, 193*heightRatio, mPaint);
		    	
		        mPaint.setTypeface(Typeface.DEFAULT);
		    	// The labels above are bold; the issuing department and the start-end validity
		    	// range are drawn in the default typeface on the same baselines.
		    	amyCanvas.drawText(mIDCardItem.getDepartment(), 130*widthRatio, 169*heightRatio, mPaint);
		    	amyCanvas.drawText(mIDCardItem.getStrartDate()+"-"+mIDCardItem.getEndDate(), 130*widthRatio, 193*heightRatio, mPaint);
		
		        amyCanvas.save();
		        amyCanvas.restore();
		     
		    	try {
		    		    
		    		     // Written the same way as the front, so an existing idcardB.bmp from an
		    		     // earlier card is replaced.
		    		     File f = new File(storePath+"/idcardB.bmp");
		    		     f.createNewFile();
		    		     os = null;
		    			 os = new FileOutputStream(f);
		    			 tempBitmap1.compress(Bitmap.CompressFormat.JPEG, 100, os);
		    	         
		    	    } catch (FileNotFoundException e) {
		    	    	throw e;
		    	    } catch (IOException e) {
		    			e.printStackTrace();
		    		} finally {
		    			if (os != null) {
		    				try {
		    					os.flush();
		    					os.close();
		    				} catch (IOException e) {
		    				}
		    			}
		    		}
		    	//合成正反面证件
		    	FileInputStream fIn = null;
		        try {
		            // Both sides are decoded back from disk rather than reused in memory, so the
		            // composite reflects what was actually written.
		            fIn = new FileInputStream(storePath +"/idcardF.bmp");
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		            throw e;
		        }
		         
		        Bitmap FbitbBitmap = BitmapFactory.decodeStream(fIn);
		        
		        fIn.close();
		        
		        try {
		            fIn = new FileInputStream(storePath +"/idcardB.bmp");
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		            fIn = null;
		        }
		        
		        Bitmap BbitbBitmap = BitmapFactory.decodeStream(fIn);
		        
		        fIn.close();
		        // The front goes on top and the back below, stacked by compositeImages.
		        Bitmap idcardcombine = compositeImages(FbitbBitmap,BbitbBitmap);
		        // Only the value 1 writes the extra named file; either branch returns the same
		        // combined bitmap.
		        if(SAVEPHOTO==1){
		        	String name = mIDCardItem.getPeopleName().trim();
			        try {
			        	 // A name that fileInStorePath rejects throws an IOException, which the
			        	 // catch below prints; the combined bitmap is still returned.
			        	 File f = fileInStorePath(storePath, name);
			    		 f.createNewFile();
			    		 os = new FileOutputStream(f);
						 idcardcombine.compress(Bitmap.CompressFormat.JPEG, 100, os);
						 
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
			    			e.printStackTrace();
			    		}
					finally {
		    			if (os != null) {
		    				try {
		    					os.flush();
		    					os.close();
		    				} catch (IOException e) {
		    				}
		    			}
		    		}
		        	return idcardcombine;
		        } else {
		        	return idcardcombine;
		        }	        
	    	}
    	}
    }
    
    //港澳台证件
    public static Bitmap ShowHKBmp(HkIDCardInfo item,Context context,int SAVEPHOTO,String storePath,Bitmap mBitmap) throws IOException {
    	// Same pipeline as the type handled in ShowBmp, but with its own templates and positions,
    	// no printed field labels, and a brightness test in place of the key color.
    	OutputStream os = null;
        //初始化Paint

    	Paint amyPaint = new Paint();

    	    	// As in ShowBmp, a people name of "1" returns null with nothing drawn or written.
    	    	if("1".equals(item.getPeopleName())){
    			return null;
	    		}
	    	else{
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		    	// The front template comes from the HKZ.bmp asset; the same ratios map the 329x210
		    	// reference coordinates onto it.
		    	Bitmap 	bitmap = BitmapFactory.decodeStream(context.getResources().getAssets().open("HKZ.bmp"));
		        Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.RGB_565);
		        int maxWidth = bitmap.getWidth();
		        int maxHeight = bitmap.getHeight();

 
		        float amyRatio = (float) Math.sqrt((maxWidth*maxWidth + maxHeight*maxHeight) /152341f) ;
		        float widthRatio = maxWidth/329f;
		        float heightRatio = maxHeight/210f;

		        Canvas amyCanvas = new Canvas(tempBitmap);
		        amyCanvas.drawBitmap(bitmap, 0, 0, amyPaint);
		        /*设置画笔颜色和大小*/
		    	int color = Color.argb(0, 71, 95, 155);
		    	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    	mPaint.setTextAlign(Paint.Align.LEFT);
		    	mPaint.setColor(color);
		    	mPaint.setAntiAlias(true);
		    	mPaint.setDither(true);
		    	mPaint.setAlpha(255);
		    	mPaint.setStyle(Paint.Style.FILL);
		        mPaint.setTextSize(13*amyRatio);
		    	// Black at size 12 replaces the earlier color and size 13 before any text is
		    	// drawn, so all front fields share this style.
		    	mPaint.setColor(Color.BLACK);
		        mPaint.setTextSize(12*amyRatio);
		    	amyCanvas.drawText(item.getPeopleName(), 66*widthRatio, 42*heightRatio, mPaint);
		    	amyCanvas.drawText(item.getSex(), 66*widthRatio, 66*heightRatio, mPaint);
		    	// The birthday uses the same leading-zero rule as ShowBmp, but the day goes at x
		    	// 149 for one digit and x 146 for two.
		    	String birthdate=sdf.format(item.getBirthDay());
		    	amyCanvas.drawText(birthdate.substring(0,4), 66*widthRatio, heightRatio*92, mPaint);
		        if(birthdate.substring(4,5).endsWith("0")){
		        	amyCanvas.drawText(birthdate.substring(5,6), widthRatio*119, heightRatio*92, mPaint);
				    }
		        else{
		        	amyCanvas.drawText(birthdate.substring(4,6), widthRatio*116, heightRatio*92, mPaint);
				    }
		        if(birthdate.substring(6,7).endsWith("0")){
		        	amyCanvas.drawText(birthdate.substring(7,8), 149*widthRatio, heightRatio*92, mPaint);
				    }
		        else{
		        	amyCanvas.drawText(birthdate.substring(6,8), 146*widthRatio, heightRatio*92, mPaint);
				    }
		        // The address is split by the same weighted 11/22 thresholds as in ShowBmp and
		        // printed on the same three baselines.
		        String   addrtmp = item.getAddr();
		        int len =0;
		        String addr1 = "";
		        String addr2 = "";
		        String addr3 = "";
		        double letterLen = 0.0;
		        //对地址进行分行打印
		        while(true){
		        	if(len==addrtmp.length()){
		        		break;
		        	}
		        	else{
		        		if(Character.isDigit(addrtmp.charAt(len))){
		        			letterLen+=0.5;
		        		}
		        		else{
		        			letterLen+=1;
		        		}
		        		if(letterLen<=11){
		        			addr1+=addrtmp.charAt(len);
			            }
		        		else if(letterLen<=22){	
		        			addr2+=addrtmp.charAt(len);
		        		}
		        		else{
		        			addr3+=addrtmp.charAt(len);
		        		    }
		        		len++;
		            }
		        }
		        //打印地址信息
		        amyCanvas.drawText(addr1, 66*widthRatio, heightRatio*115, mPaint);
		        amyCanvas.drawText(addr2, 66*widthRatio, heightRatio*137, mPaint);
		        amyCanvas.drawText(addr3, 66*widthRatio, heightRatio*157, mPaint);
		        //对身份证号码进行字符宽度的调整
		        mPaint.setTextSize(14*amyRatio);
		        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		        mPaint.setStrokeWidth(3);
		        mPaint.setTextScaleX(1.2f);
		        amyCanvas.drawText(item.getIDCard(), widthRatio*115, heightRatio*183, mPaint);

		        amyCanvas.save();
		        amyCanvas.restore();
		        //获取照片背景并设置为透明色
		        Matrix amyMatrix = new Matrix();
		        amyMatrix.postScale(widthRatio, heightRatio); 
		        Paint paint = new Paint();
		        int A,R,G,B;
		        // Pixels whose red, green and blue are all above 236 count as near-white
		        // background and are skipped. For example, (240,240,240) is skipped and
		        // (240,240,200) is copied.
		        int thread2=236;
		        for(int i=0;i<mBitmap.getWidth();i++){
		            for(int j=0;j<mBitmap.getHeight()-3;j++)        {
		            	int pixl=mBitmap.getPixel(i, j);  
		            	A = Color.alpha(pixl);  
		            	R = Color.red(pixl);  
		            	G = Color.green(pixl);  
		            	B = Color.blue(pixl); 
		                if(R>thread2 && G>thread2 && B>thread2){ 
		                    continue;
		                } else {
		                	paint.setColor(mBitmap.getPixel(i, j));
		                    amyCanvas.drawPoint(i+widthRatio*211, j+heightRatio*31, paint);
		                }
		                
		            }
		            
		        }

		        paint.reset();
		        amyCanvas.save();
		        amyCanvas.restore();
		        try {
		    	    
		    		     File f = new File(storePath+"/idcardF.bmp");
		    		     f.createNewFile();
		    		     os = null;
		    			 os = new FileOutputStream(f);
		    			 tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		    	         
		    	    } catch (FileNotFoundException e) {
		    	    	throw e;
		    	    } catch (IOException e) {
		    			e.printStackTrace();
		    		} finally {
		    			if (os != null) {
		    				try {
		    					os.flush();
		    					os.close();
		    				} catch (IOException e) {
		    				}
		    			}
		    		}

		        String tp="";
		        // The first four characters of the ID number choose the back template: the prefix
		        // "8300" picks TWB.bmp and any other prefix picks HKB.bmp. An ID shorter than four
		        // characters throws here.
		        if("8300".equals(item.getIDCard().substring(0,4))){
		        	tp="TWB.bmp";
		        }
		        else{
		        	tp="HKB.bmp";
		        }
		        bitmap = BitmapFactory.decodeStream(context.getResources().getAssets().open(tp));		        
		        Bitmap tempBitmap1 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
		        maxWidth = tempBitmap.getWidth();
		        maxHeight = tempBitmap.getHeight();

		        amyRatio = (float)Math.sqrt((maxWidth*maxWidth + maxHeight*maxHeight) /152341f) ;
		        widthRatio = maxWidth/329f;
		        heightRatio = maxHeight/210f;

		        amyCanvas = new Canvas(tempBitmap1);
		        amyCanvas.drawBitmap(bitmap, 0, 0, amyPaint);
		        mPaint.reset();
		    	mPaint.setTextAlign(Paint.Align.LEFT);
		    	mPaint.setColor(Color.BLACK);
		    	mPaint.setAntiAlias(true);
		    	mPaint.setDither(true);
		    	mPaint.setAlpha(255);
		    	mPaint.setStyle(Paint.Style.FILL);
		        mPaint.setTextSize(12*amyRatio);
		        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		        mPaint.setTypeface(Typeface.DEFAULT);
		    	// The back shows the department, an issue count, the validity range and a
		    	// pass-check ID at fixed reference positions.
		    	amyCanvas.drawText(item.getDepartment(), 138*widthRatio, 156*heightRatio, mPaint);
		    	amyCanvas.drawText(item.getissuesNum(), 266*widthRatio, 156*heightRatio, mPaint);
		    	amyCanvas.drawText(item.getStrartDate()+"-"+item.getEndDate(), 138*widthRatio, 169*heightRatio, mPaint);
		    	amyCanvas.drawText(item.getPassCheckID(), 138*widthRatio, 182*heightRatio, mPaint);
		
		        amyCanvas.save();
		        amyCanvas.restore();
		     
		    	try {
		    		    
		    		     File f = new File(storePath+"/idcardB.bmp");
		    		     f.createNewFile();
		    		     os = null;
		    			 os = new FileOutputStream(f);
		    			 tempBitmap1.compress(Bitmap.CompressFormat.JPEG, 100, os);
		    	         
		    	    } catch (FileNotFoundException e) {
		    	    	throw e;
		    	    } catch (IOException e) {
		    			e.printStackTrace();
		    		} finally {
		    			if (os != null) {
		    				try {
		    					os.flush();
		    					os.close();
		    				} catch (IOException e) {
		    				}
		    			}
		    		}
		    	//合成正反面证件
		    	FileInputStream fIn = null;
		        try {
		            // The front and back are read back from the files just written and combined
		            // the same way as in ShowBmp.
		            fIn = new FileInputStream(storePath +"/idcardF.bmp");
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		            throw e;
		        }
		         
		        Bitmap FbitbBitmap = BitmapFactory.decodeStream(fIn);
		        
		        fIn.close();
		        
		        try {
		            fIn = new FileInputStream(storePath +"/idcardB.bmp");
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		            fIn = null;
		        }
		        
		        Bitmap BbitbBitmap = BitmapFactory.decodeStream(fIn);
		        
		        fIn.close();
		        Bitmap idcardcombine = compositeImages(FbitbBitmap,BbitbBitmap);
		        if(SAVEPHOTO==1){
		        	String name = item.getPeopleName().trim();
			    	try {
			    		 // The named copy goes through the same storePath check, and a rejected
			    		 // name is only printed.
			    		 File f = fileInStorePath(storePath, name);
			    		 f.createNewFile();
			    		 os = new FileOutputStream(f);
						 idcardcombine.compress(Bitmap.CompressFormat.JPEG, 100, os);
						 
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
			    			e.printStackTrace();
			    		}
					finally {
		    			if (os != null) {
		    				try {
		    					os.flush();
		    					os.close();
		    				} catch (IOException e) {
		    				}
		    			}
		    		}
						        return idcardcombine;
						        
				}
				else{
					return idcardcombine;
				}
		        
	    		
	    	}
    	
    }
    
    //外国人证件信息显示
public static Bitmap ShowForeignerBmp(HkIDCardInfo item,Context context,int SAVEPHOTO,String storePath,Bitmap mBitmap) throws IOException {
	// Has no "1" name check, so it always renders. The back is the unchanged FB.bmp asset, with no
	// fields drawn on it.
	OutputStream os = null;
    //初始化Paint

	Paint amyPaint = new Paint();


		// Unlike the other two renderers, the birthday is formatted with dots, for example
		// 1990.03.05, and is drawn whole.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		
    	// An IOException from opening the FZ.bmp asset propagates to the caller.
    	Bitmap 	bitmap = BitmapFactory.decodeStream(context.getResources().getAssets().open("FZ.bmp"));
        Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.RGB_565);
        int maxWidth = bitmap.getWidth();
        int maxHeight = bitmap.getHeight();

        float amyRatio = (float) Math.sqrt((maxWidth*maxWidth + maxHeight*maxHeight) /152341f) ;
        float widthRatio = maxWidth/329f;
        float heightRatio = maxHeight/210f;

        Canvas amyCanvas = new Canvas(tempBitmap);
        amyCanvas.drawBitmap(bitmap, 0, 0, amyPaint);
        /*设置画笔颜色和大小*/
    	int color = Color.argb(0, 71, 95, 155);
    	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mPaint.setTextAlign(Paint.Align.LEFT);
    	mPaint.setColor(color);
    	mPaint.setAntiAlias(true);
    	mPaint.setDither(true);
    	mPaint.setAlpha(255);
    	mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(13*amyRatio);
    	mPaint.setColor(Color.BLACK);
    	amyCanvas.drawText(item.getPeopleName(), 30*widthRatio, 36*heightRatio, mPaint);
    	// The second line shows a separate Chinese-name field below the main people name.
    	amyCanvas.drawText(item.getstrChineseName(), 30*widthRatio, 56*heightRatio, mPaint);
        mPaint.setTextSize(12*amyRatio);
        String sex;
        // Only the exact value "女" gives "女 /F"; any other value, including null, prints "男 /M".
        if("女".equals(item.getSex()))
        	sex="女 /F";
        else
        	sex="男 /M";
    	amyCanvas.drawText(sex, 30*widthRatio, 84*heightRatio, mPaint);
    	amyCanvas.drawText(sdf.format(item.getBirthDay()), 84*widthRatio, 86*heightRatio, mPaint);
    	// Joins the nation-code field with the first three characters of the ID number, such as
    	// CODE/ABC; an ID shorter than three characters throws.
    	amyCanvas.drawText(item.getstrNationCode()+"/"+item.getIDCard().substring(0,3), 30*widthRatio, 112*heightRatio, mPaint);
    	// Dates are expected as yyyyMMdd and shown with dots. An end date of "长期" is printed as
    	// is, so "20200101" with "长期" gives "2020.01.01—长期".
    	if("长期".equals(item.getEndDate()))
    		amyCanvas.drawText(item.getStrartDate().substring(0,4)+"."+item.getStrartDate().substring(4,6)+"."+item.getStrartDate().substring(6)+"—"+item.getEndDate(), 30*widthRatio, 136*heightRatio, mPaint);
    	else
    		amyCanvas.drawText(item.getStrartDate().substring(0,4)+"."+item.getStrartDate().substring(4,6)+"."+item.getStrartDate().substring(6)+"—"+item.getEndDate().substring(0,4)+"."+item.getEndDate().substring(4,6)+"."+item.getEndDate().substring(6), 30*heightRatio, 136*heightRatio, mPaint);

    	String department=item.getDepartment();
    	// The department value "1500" is replaced by a fixed bilingual authority name; any other
    	// value is printed unchanged.
    	if(department.equals("1500"))
    		department="公安部/Ministry of Public Security";
    	
    	amyCanvas.drawText(department, 30*heightRatio, 164*heightRatio, mPaint);
        
        //对身份证号码进行字符宽度的调整
        mPaint.setTextSize(14*amyRatio);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setStrokeWidth(3);
        mPaint.setTextScaleX(1.2f);
        amyCanvas.drawText(item.getIDCard(), 30*widthRatio, 190*heightRatio, mPaint);

        amyCanvas.save();
        amyCanvas.restore();
        //获取照片背景并设置为透明色
        Matrix amyMatrix = new Matrix();
        amyMatrix.postScale(widthRatio, heightRatio); 
        Paint paint = new Paint();
        int A,R,G,B;
        // Uses the same near-white test as ShowHKBmp: pixels with all three channels above 236 are
        // left out.
        int thread2=236;
        for(int i=0;i<mBitmap.getWidth();i++){
            for(int j=0;j<mBitmap.getHeight()-3;j++)        {
            	int pixl=mBitmap.getPixel(i, j);  
            	A = Color.alpha(pixl);  
            	R = Color.red(pixl);  
            	G = Color.green(pixl);  
            	B = Color.blue(pixl); 
                if(R>thread2 && G>thread2 && B>thread2){ 
                    continue;
                } else {
                	paint.setColor(mBitmap.getPixel(i, j));
                    amyCanvas.drawPoint(i+widthRatio*211, j+heightRatio*31, paint);
                }
                
            }
            
        }

        paint.reset();
        amyCanvas.save();
        amyCanvas.restore();
        
        try {
    		    
    		     File f = new File(storePath+"/idcardF.bmp");
    		     f.createNewFile();
    		     os = null;
    			 os = new FileOutputStream(f);
    			 tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
    	         
    	    } catch (FileNotFoundException e) {
    	    	throw e;
    	    } catch (IOException e) {
    			e.printStackTrace();
    		} finally {
    			if (os != null) {
    				try {
    					os.flush();
    					os.close();
    				} catch (IOException e) {
    				}
    			}
    		}
        
        // The back asset is saved as it is, and the same in-memory bitmap is later passed to
        // compositeImages.
        bitmap = BitmapFactory.decodeStream(context.getResources().getAssets().open("FB.bmp"));
        try {
    		    
    		     File f = new File(storePath+"/idcardB.bmp");
    		     f.createNewFile();
    		     os = null;
    			 os = new FileOutputStream(f);
    			 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
    	         
    	    } catch (FileNotFoundException e) {
    	    	throw e;
    	    } catch (IOException e) {
    			e.printStackTrace();
    		} finally {
    			if (os != null) {
    				try {
    					os.flush();
    					os.close();
    				} catch (IOException e) {
    				}
    			}
    		}
    	//合成正反面证件
    	FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(storePath +"/idcardF.bmp");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
         
        Bitmap FbitbBitmap = BitmapFactory.decodeStream(fIn);
        
        fIn.close();
        
       
        // Only the front is read back from disk; the back comes straight from the asset decode.
        Bitmap idcardcombine = compositeImages(FbitbBitmap,bitmap);
        if(SAVEPHOTO==1){
        	// The named file is written under the same rules as the other renderers; a failure is
        	// printed, and the combined bitmap is still returned.
        	String name = item.getPeopleName().trim();
	    	try {
	    		 File f = fileInStorePath(storePath, name);
	    		 f.createNewFile();
	    		 os = new FileOutputStream(f);
				 idcardcombine.compress(Bitmap.CompressFormat.JPEG, 100, os);
				 
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
	    			e.printStackTrace();
	    		}
			finally {
    			if (os != null) {
    				try {
    					os.flush();
    					os.close();
    				} catch (IOException e) {
    				}
    			}
    		}
				        return idcardcombine;
				        
		}
		else{
			return idcardcombine;
		}
        
    	
    }

	
	 
}
