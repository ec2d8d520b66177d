package com.peltavel.usb.sdk;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;

/**
 * Stand-in for the USB ID-card reader's API (HkOtgApi of the reader SDK; the reader can't be had here).
 * The card lying on the reader is a UTF-8 properties file keyed by HkIDCardInfo's field names
 * (peopleName, IDCard, birthDay=yyyyMMdd, certType, ...): the file named by the system property
 * "hkotg.card", else idcard.properties in the app's files directory. No file means no card.
 */
public class HkOtgApi {
	private final Handler handler;
	private final Context context;
	private boolean initialised;

	public HkOtgApi(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
	}

	/**
	 * @return 1 the reader is open; -1 it is not (message -99 is posted)
	 */
	public int init() {
		if (context == null) {
			handler.sendEmptyMessage(-99);
			return -1;
		}
		initialised = true;
		return 1;
	}

	/**
	 * @return 1 a card is on the reader; 2 none; 0 the reader is not open
	 */
	public int NotAuthenticate(long readTimeout, long waitTimeout) {
		if (!initialised) {
			return 0;
		}
		return cardFile().exists() ? 1 : 2;
	}

	/**
	 * @return 1 the card was read into info; 2 no readable card; 0 the reader is not open
	 */
	public int ReadCard(HkIDCardInfo info, long readTimeout, long waitTimeout) {
		if (!initialised) {
			return 0;
		}
		Properties card = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(cardFile()), "UTF-8")) {
			card.load(in);
			String name = card.getProperty("peopleName", "");
			String id = card.getProperty("IDCard", "");
			if (name.isEmpty() || id.isEmpty()) {
				return 2;
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			format.setLenient(false);
			info.setBirthDay(format.parse(card.getProperty("birthDay", "")));
			info.setPeopleName(name);
			info.setIDCard(id);
			info.setSex(card.getProperty("sex", ""));
			info.setPeople(card.getProperty("people", ""));
			info.setAddr(card.getProperty("addr", ""));
			info.setDepartment(card.getProperty("department", ""));
			info.setissuesNum(card.getProperty("issuesNum", ""));
			info.setPassCheckID(card.getProperty("passCheckID", ""));
			info.setstrChineseName(card.getProperty("strChineseName", ""));
			info.setstrNationCode(card.getProperty("strNationCode", ""));
			info.setStrartDate(card.getProperty("strartDate", ""));
			info.setEndDate(card.getProperty("endDate", ""));
			String certType = card.getProperty("certType", "").trim();
			info.setcertType(certType.isEmpty() ? " " : certType);
			return 1;
		} catch (IOException | ParseException e) {
			return 2;
		}
	}

	public void unInit() {
		initialised = false;
	}

	private File cardFile() {
		String path = System.getProperty("hkotg.card");
		return path != null ? new File(path) : new File(context.getFilesDir(), "idcard.properties");
	}
}
