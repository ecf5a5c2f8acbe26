/*
 * Turns scanner decode broadcasts into listener calls. onReceive filters for one action, reads the
 * barcode text and symbology extras, and hands the trimmed text to the BarcodeListener given at
 * construction.
 */
package com.example.test_dezign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BarcodeReceiver extends BroadcastReceiver {
    /**
     * Only intents with exactly this action are handled; an intent with any other action reaches
     * onReceive and is ignored.
     */
    private static final String ACTION_SCAN = "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST";
    private static final String DATA_EXTRA_KEY = "EXTRA_BARCODE_DECODING_DATA";
    private static final String SYMBOLOGY_EXTRA_KEY = "EXTRA_BARCODE_DECODING_SYMBOLE";

    public interface BarcodeListener {
        void onBarcodeReceived(String data, String symbology);
    }

    private BarcodeListener listener;

    public BarcodeReceiver(BarcodeListener listener) {
        this.listener = listener;
    }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;

            if (intent.getAction().equals(ACTION_SCAN)) {
                // Получаем данные из Intent
                String barcode = intent.getStringExtra(DATA_EXTRA_KEY);
                String symbol = intent.getStringExtra(SYMBOLOGY_EXTRA_KEY);

                // A scan without barcode text, or a receiver built with a null listener, is
                // dropped silently. A missing symbology becomes "Unknown" for the listener but an
                // empty string in the log.
                if (barcode != null && listener != null) {
                    // Передаем результат в слушатель
                    listener.onBarcodeReceived(barcode.trim(), symbol != null ? symbol : "Unknown");

                    // Логирование для отладки
                    Log.i("Scanner", "Received: " + barcode.trim() + " (" + (symbol != null ? symbol : "") + ")");
                }
            }
        }
}
