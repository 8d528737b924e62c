/*
 * Looks up the rokuyo label for a date from a per-year asset table held in static state. init
 * stores the Context and the year, then loads that year's table. getRokuyoName reloads the table
 * whenever it is asked about a different year, then indexes it by day of year. init must run
 * first, because loading needs the stored Context.
 */
package com.melrinia.tools.calendar;

import android.content.Context;
import android.content.res.AssetManager;

import com.melrinia.tools.calendar.model.DateInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Rokuyo {

    private static final int SENSHO = 0;
    private static final int TOMOBIKI = 1;
    private static final int SENBU = 2;
    private static final int BUTSUMETSU = 3;
    private static final int TAIAN = 4;
    private static final int SHAKKO = 5;

    /**
     * One code per day of the loaded year, with index 0 as the first day; null when that year's
     * asset could not be read.
     */
    private static int[] rokuyoData;
    private static int currentYear;
    private static Context context;

    public static void init(Context context, int currentYear) {
        Rokuyo.context = context;
        Rokuyo.currentYear = currentYear;

        loadRokuyoData();
    }

    public static String getRokuyoName(DateInfo date) {
        if (currentYear != date.getYear()) {
            // 年の変化があったのでロードし直す。
            currentYear = date.getYear();

            loadRokuyoData();
        }
        if (rokuyoData == null) {
            return "";
        }
        if (rokuyoData.length < date.getDayOfYear()) {
            return "";
        }

        // dayOfYear counts from 1, so day 1 reads index 0; codes outside 0 to 5 fall through to
        // "".
        switch (rokuyoData[date.getDayOfYear() - 1]) {
            case SENSHO:
                return "先勝";

            case TOMOBIKI:
                return "友引";

            case SENBU:
                return "先負";

            case BUTSUMETSU:
                return "仏滅";

            case TAIAN:
                return "大安";

            case SHAKKO:
                return "赤口";

            default:
        }

        return "";
    }

    private static void loadRokuyoData() {
        AssetManager assetManager = context.getAssets();
        try {
            // For year 2025 this opens "rokuyo_2025.dat"; a missing file raises IOException, which
            // leaves rokuyoData null.
            InputStream inputStream = assetManager.open("rokuyo_" + currentYear + ".dat");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            ArrayList<String> dataList = new ArrayList<>();

            String line;
            while ((line = reader.readLine()) != null) {
                // Only the third comma-separated field of each line is kept and later parsed as an
                // int code, and line order gives day order.
                String[] elements = line.split(",");
                dataList.add(elements[2]);
            }

            rokuyoData = new int[dataList.size()];
            for (int index = 0; index < dataList.size(); index++) {
                rokuyoData[index] = Integer.valueOf(dataList.get(index));
            }

            inputStream.close();

        } catch (IOException e) {
            rokuyoData = null;
            e.printStackTrace();
        }
    }
}
