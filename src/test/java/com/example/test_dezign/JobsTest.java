package com.example.test_dezign;

import static com.example.test_dezign.TestHost.openDocument;
import static com.example.test_dezign.TestHost.pick;
import static com.example.test_dezign.TestHost.row;
import static com.example.test_dezign.TestHost.scan;
import static com.example.test_dezign.TestHost.startOneC;
import static com.example.test_dezign.TestHost.text;
import static com.example.test_dezign.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of the app, each from the screen its user starts from, against the 1C stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Every test assigns this first, because stopOneC dereferences it.
     */
    private HttpServer server;

    @After
    public void stopOneC() {
        server.stop(0);
    }

    @Test
    public void signIn() throws Exception {
        server = startOneC(Path.of(TestHost.DATA), "", "");
        activity_login login = Robolectric.buildActivity(activity_login.class).setup().get();
        EditText user = login.findViewById(R.id.et_login);
        EditText password = login.findViewById(R.id.et_password);

        user.setText("Кладовщик");
        password.setText("123");
        login.findViewById(R.id.btn_login).performClick();
        // The spinner is checked right after the click, before any answer has arrived.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loading_spinner).getVisibility());
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, unlike the peek above. So the null
        // checked further down means the failed attempt started nothing new.
        assertEquals(activity_menu.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        password.setText("1234");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Ошибка сервера 1С, код ответа 401", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A blank user name is rejected before any request is sent. That is why the toast and the
        // hidden spinner are checked straight after the click, without waiting.
        user.setText(" ");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Неверно указан пользователь или пароль", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.loading_spinner).getVisibility());

        // A fresh login screen shows " ", so the typed user name is saved even though the attempt
        // was rejected.
        activity_login again = Robolectric.buildActivity(activity_login.class).setup().get();
        assertEquals(" ", TestHost.text(again.getWindow().getDecorView(), R.id.et_login));
    }

    @Test
    public void serverSettings() throws Exception {
        server = startOneC(Path.of(TestHost.DATA), "", "");
        activity_login login = Robolectric.buildActivity(activity_login.class).setup().get();
        login.findViewById(R.id.btn_settings_gear).performClick();
        activity_settings settings = Robolectric.buildActivity(activity_settings.class, shadowOf(login).getNextStartedActivity()).setup().get();
        EditText address = settings.findViewById(R.id.addBD);
        assertEquals("127.0.0.1:" + server.getAddress().getPort(), address.getText().toString());

        settings.findViewById(R.id.ButtonTest).performClick();
        waitFor(() -> "Подключение успешно установлено".equals(ShadowToast.getTextOfLatestToast()));

        // The socket is closed when the try block ends, which leaves a port with nothing listening
        // on it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        address.setText("127.0.0.1:" + closedPort);
        ViewGroup form = (ViewGroup) address.getParent();
        // The save button is found as the sibling just before the test button in the same parent.
        form.getChildAt(form.indexOfChild(settings.findViewById(R.id.ButtonTest)) - 1).performClick();
        assertEquals("Настройки сохранены!", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1:" + closedPort, settings.getSharedPreferences("MySettings", 0).getString("addBD", ""));
        settings.findViewById(R.id.ButtonTest).performClick();
        // Code 0 is the one OneCServices reports when the server can't be reached.
        waitFor(() -> "Подключение не установлено! Код ошибки 0".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mainMenu() throws Exception {
        server = startOneC(Path.of(TestHost.DATA), "", "");
        activity_menu menu = Robolectric.buildActivity(activity_menu.class).setup().get();
        menu.findViewById(R.id.cardReceiving).performClick();
        // The receiving card starts no screen, while the shipping card opens the document list.
        assertNull(shadowOf(menu).getNextStartedActivity());
        menu.findViewById(R.id.cardShipping).performClick();
        assertEquals(activity_doc_list.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Подтверждение выхода", shadowOf(dialog).getTitle().toString());
        assertEquals(menu.getColor(R.color.ind_accent_yellow), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void documentList() throws Exception {
        server = startOneC(Path.of(TestHost.DATA), "Кладовщик", "123");
        activity_doc_list list = Robolectric.buildActivity(activity_doc_list.class).setup().get();
        RecyclerView docs = list.findViewById(R.id.rv_docs);
        waitFor(() -> docs.getVisibility() == View.VISIBLE);
        assertEquals(2, docs.getAdapter().getItemCount());
        View row = row(docs, 0);
        assertEquals("ОТ-0001", text(row, R.id.tvOrderNumber));
        assertEquals("12.12.2026 09:30", text(row, R.id.tvOrderTime));
        assertEquals("К отбору", text(row, R.id.tvOrderStatus));
        assertEquals("Основной склад", text(row, R.id.tvOrderWarehouse));

        row.performClick();
        // The row opens the document for a result and passes the order's GUID as order_guid.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("d1", open.getStringExtra("order_guid"));
        // The current adapter is kept, so the wait below can tell when the list has been rebuilt
        // after RESULT_OK.
        RecyclerView.Adapter<?> shown = docs.getAdapter();
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, new Intent());
        waitFor(() -> docs.getAdapter() != shown && docs.getVisibility() == View.VISIBLE);
    }

    @Test
    public void documentLines() throws Exception {
        server = startOneC(Path.of(TestHost.DATA), "Кладовщик", "123");
        activity_doc_details details = openDocument("d1").get();
        // The header joins the number and time with "от".
        assertEquals("ОТ-0001 от 12.12.2026 09:30", details.tvOrderTimeData.getText().toString());
        View row = row(details.findViewById(R.id.rv_items), 0);
        assertEquals("Болт М8х40", text(row, R.id.Nom));
        assertEquals("BM8-40", text(row, R.id.NomArt));
        assertEquals("A-01", text(row, R.id.Cell));
        assertEquals("5", text(row, R.id.Plan));
        assertEquals("0", text(row, R.id.Fact));
        // Three rows with 11 planned pieces in all, none of them picked yet.
        assertEquals("Строк: 0/3 | Штук: 0/11", details.CollectedLine.getText().toString());
        assertEquals(0, details.pbOverall.getProgress());
    }

    @Test
    public void pickByScan() throws Exception {
        server = startOneC(Path.of(TestHost.DATA), "Кладовщик", "123");
        activity_doc_details details = openDocument("d1").get();
        // This item barcode selects row 1.
        scan("4600000000028");
        assertEquals(Integer.valueOf(1), details.position);
        scan("CELL-A02");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Cell A-02 holds 4, and confirming without typing a quantity picks all 4 into row 1.
        assertEquals("Доступно в ячейке: 4", text(dialog.getWindow().getDecorView(), R.id.tvDialogStock));
        dialog.findViewById(R.id.btnConfirm).performClick();

        View row = row(details.findViewById(R.id.rv_items), 1);
        assertEquals("4", text(row, R.id.Fact));
        assertEquals("A-02", text(row, R.id.Cell));
        // The stock for the item in cell A-02 is 4 minus 4, which is 0.
        assertEquals(0.0, details.stockMap.get("n2|A-02"), 0);
        // Row 1's plan is fully picked, so one of the three rows counts as collected.
        assertEquals("Строк: 1/3 | Штук: 4/11", details.CollectedLine.getText().toString());
    }

    @Test
    public void rowActions() throws Exception {
        server = startOneC(Path.of(TestHost.DATA), "Кладовщик", "123");
        activity_doc_details details = openDocument("d1").get();
        RecyclerView rows = details.findViewById(R.id.rv_items);
        pick("4600000000011", "CELL-A01");
        assertEquals("3", text(row(rows, 0), R.id.Fact));

        // Resetting row 0 returns its 3 pieces to cell A-01.
        row(rows, 0).findViewById(R.id.btnReset).performClick();
        assertEquals("0", text(row(rows, 0), R.id.Fact));
        assertEquals(3.0, details.stockMap.get("n1|A-01"), 0);

        // Splitting off 1 takes row 1's plan from 4 down to 3 and inserts a row with plan 1 for
        // the same item directly below it.
        row(rows, 1).findViewById(R.id.btnSplit).performClick();
        AlertDialog split = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) split.findViewById(R.id.etQuantity)).setText("1");
        split.findViewById(R.id.btnConfirm).performClick();
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("3", text(row(rows, 1), R.id.Plan));
        assertEquals("Гайка М8", text(row(rows, 2), R.id.Nom));
        assertEquals("1", text(row(rows, 2), R.id.Plan));

        row(rows, 0).findViewById(R.id.btnComplete).performClick();
        assertEquals("Закончить отбор?", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void finishAndLeave() throws Exception {
        server = startOneC(Path.of(TestHost.DATA), "Кладовщик", "123");
        // An untouched document closes on back without asking. Each controller is destroyed before
        // the next document is opened.
        ActivityController<activity_doc_details> untouched = openDocument("d2");
        untouched.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(untouched.get().isFinishing());
        untouched.pause().stop().destroy();

        ActivityController<activity_doc_details> started = openDocument("d1");
        pick("4600000000011", "CELL-A01");
        started.get().getOnBackPressedDispatcher().onBackPressed();
        // Once something has been picked, back asks for confirmation instead of closing.
        assertEquals("Подтверждение выхода", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        started.pause().stop().destroy();

        activity_doc_details details = openDocument("d2").get();
        pick("4600000000028", "CELL-A02");
        // The pick on d2 brings up the finish question by itself, without the complete button
        // being pressed.
        AlertDialog finish = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Закончить отбор?", shadowOf(finish).getMessage().toString());
        finish.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());
        // Finishing returns RESULT_OK, which is what makes the document list reload.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }
}
