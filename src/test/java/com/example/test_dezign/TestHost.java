package com.example.test_dezign;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.OneCServer;

/** What the tests share: the 1C stand-in in-process, the app's settings, the scanner, waiting. */
final class TestHost {
    static final String DATA = "stubs/onec-data.xml";

    private TestHost() {
    }

    /** Starts the stand-in on a free port with the given data file and points the app's settings at it. */
    static HttpServer startOneC(Path data, String login, String password) throws Exception {
        HttpServer server = OneCServer.start(data, 0);
        RuntimeEnvironment.getApplication().getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit()
                .putString("addBD", "127.0.0.1:" + server.getAddress().getPort())
                .putString("nameBD", "trade")
                .putString("nameWEB", "picking")
                .putString("nameSpace", "http://localhost/request")
                .putString("et_login", login)
                .putString("et_password", password)
                .commit();
        return server;
    }

    /** A data file with one document "d" of the given blocks, for the stand-in. */
    static Path dataWith(String blocks) throws Exception {
        Path file = Files.createTempFile("onec", ".xml");
        Files.writeString(file, "<onec base=\"trade\" service=\"picking\" namespace=\"http://localhost/request\">"
                + "<user login=\"u\" password=\"p\"/><document GUID=\"d\" number=\"1\" warehouse=\"w\" time=\"t\" status=\"s\">"
                + blocks + "</document></onec>");
        return file;
    }

    /** Runs the main looper until the condition holds; the 1C answers come from OkHttp's threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Sends a scan the way the terminal's scanner service does. */
    static void scan(String barcode) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST")
                .putExtra("EXTRA_BARCODE_DECODING_DATA", barcode)
                .putExtra("EXTRA_BARCODE_DECODING_SYMBOLE", "EAN13"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a document's lines the way the document list does and waits for GetOrderNom. */
    static ActivityController<activity_doc_details> openDocument(String guid) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_doc_details.class)
                .putExtra("order_guid", guid).putExtra("order_number", "ОТ-0001").putExtra("order_Time", "12.12.2026 09:30");
        ActivityController<activity_doc_details> controller = Robolectric.buildActivity(activity_doc_details.class, intent).setup();
        View spinner = controller.get().findViewById(R.id.loading_spinner);
        waitFor(() -> spinner.getVisibility() == View.GONE);
        return controller;
    }

    /** Scans an item, then a cell, and confirms the offered quantity. */
    static void pick(String item, String cell) {
        scan(item);
        scan(cell);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnConfirm).performClick();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Lays the list out and returns the row at the position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
