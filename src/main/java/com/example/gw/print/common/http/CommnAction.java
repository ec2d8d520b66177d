/*
 * Checks a server reply: returns true when its flag is Y, and otherwise shows the reply's msg as a
 * toast.
 */
package com.example.gw.print.common.http;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CommnAction {

    /** 应答 flag 为 "Y" 时返回 true；否则提示 msg，返回 false */
    public static boolean CheckY(Object data, Context context) {
        // data must be a JSON object that contains flag, because get returns null for a missing
        // key.
        JsonObject obj = new JsonParser().parse(data.toString()).getAsJsonObject();
        if ("Y".equals(obj.get("flag").getAsString())) {
            return true;
        }
        Toast.makeText(context, obj.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
        return false;
    }
}
