/*
 * Reads the event colors that the calendar provider offers for one sync account and turns each row
 * into a UcColors. A ColorsDao keeps the Context passed to newInstance and uses its content
 * resolver for each query.
 */
package com.melrinia.tools.calendar.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Colors;

import com.melrinia.tools.calendar.model.UcColors;

import java.util.ArrayList;
import java.util.List;

public class ColorsDao {

    private static final String[] projection = new String[]{
            Colors.COLOR,        // 0    色カラム値
            Colors.COLOR_KEY,    // 1
            Colors.COLOR_TYPE,   // 2
            Colors.ACCOUNT_NAME,     // 3
            Colors.ACCOUNT_TYPE,     // 4
            Colors.DATA,        // 5
    };

    private Context context = null;
    public static ColorsDao newInstance(Context context){
        return new ColorsDao(context);
    }
    private ColorsDao(Context context){
        this.context = context;
    }

    /**
     * イベント色リストの取得
     * @param accountName アカウント名
     * @param accountType アカウントタイプ
     * @return 一覧
     */
    public List<UcColors> selectTypeEventAll(String accountName, String accountType){
        List<UcColors> list = new ArrayList<UcColors>();
        // Rows must match the event color type and both the account name and type, and are ordered
        // by color value.
        String type = String.valueOf(Colors.TYPE_EVENT);
        String[] selectionArgs = new String[]{
                type,
                accountName,
                accountType
        };
        Cursor c = context.getContentResolver().query(Colors.CONTENT_URI,
            projection,
            Colors.COLOR_TYPE + " = ? AND " + Colors.ACCOUNT_NAME + " = ? AND " + Colors.ACCOUNT_TYPE + " = ?",
            selectionArgs,
            Colors.COLOR + " ASC");

        while(c.moveToNext()) {
            UcColors current = cursorToObject(c);
            list.add(current);
        }
        c.close();
        return list;
    }

    /**
     * カーソルの中身をアプリ内Colorsオブジェクトにセット
     */
    private UcColors cursorToObject(Cursor cursor){
        // Indices follow the projection order. The color is stored in brightness-adjusted form, as
        // event colors with a key are when events are read.
        int color = cursor.getInt(0);
        String colorKey = cursor.getString(1);
        int colorType = cursor.getInt(2);
        String accountName = cursor.getString(3);
        String accountType = cursor.getString(4);
        // オブジェクトに変換
        UcColors usedColor = new UcColors();
        // デフォルトカラーをアクセス時に調整して格納
        usedColor.setColor(UcColors.colorBrightnessAdjustment(color));
        usedColor.setColorKey(colorKey);
        usedColor.setColorType(colorType);
        usedColor.setAccountName(accountName);
        usedColor.setAccountType(accountType);
        return usedColor;
    }

}
