package com.example.test_dezign;

import static com.example.test_dezign.TestHost.dataWith;
import static com.example.test_dezign.TestHost.openDocument;
import static com.example.test_dezign.TestHost.row;
import static com.example.test_dezign.TestHost.scan;
import static com.example.test_dezign.TestHost.startOneC;
import static com.example.test_dezign.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules of the picking screen: which row a scan picks into, what a cell offers, splits, recounts, the summary, the highlight. */
@RunWith(RobolectricTestRunner.class)
public class PickingRulesTest {
    // Item n1 has two rows and stock in cells X and Y; item n2 has no stock in its cell Z.
    private static final String LINES =
            "<Noms><GUID>n1</GUID><Nom>Болт</Nom><Art>B</Art><Plan>5</Plan><CellRec>X</CellRec></Noms>"
            + "<Noms><GUID>n1</GUID><Nom>Болт</Nom><Art>B</Art><Plan>1</Plan><CellRec>X</CellRec></Noms>"
            + "<Noms><GUID>n2</GUID><Nom>Гайка</Nom><Art>G</Art><Plan>3</Plan><CellRec>Z</CellRec></Noms>"
            + "<NomBarcodes><GUID>n1</GUID><Barcode>b1</Barcode></NomBarcodes>"
            + "<NomBarcodes><GUID>n2</GUID><Barcode>b2</Barcode></NomBarcodes>"
            + "<CellBarcodes><Cell>X</Cell><Barcode>cx</Barcode></CellBarcodes>"
            + "<CellBarcodes><Cell>Y</Cell><Barcode>cy</Barcode></CellBarcodes>"
            + "<CellBarcodes><Cell>Z</Cell><Barcode>cz</Barcode></CellBarcodes>"
            + "<Ostatkis><GUID>n1</GUID><Cell>X</Cell><Ostatok>3</Ostatok></Ostatkis>"
            + "<Ostatkis><GUID>n1</GUID><Cell>Y</Cell><Ostatok>10</Ostatok></Ostatkis>";

    private HttpServer server;
    private ActivityController<activity_doc_details> controller;
    private activity_doc_details details;
    private RecyclerView rows;

    @Before
    public void open() throws Exception {
        // dataWith embeds LINES into a data set served for user "u" with password "p".
        server = startOneC(dataWith(LINES), "u", "p");
        controller = openDocument("d");
        details = controller.get();
        rows = details.findViewById(R.id.rv_items);
    }

    @After
    public void stopOneC() {
        server.stop(0);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types a quantity into the open quantity dialog and presses OK. */
    private static void enter(String quantity) {
        ((EditText) dialog().findViewById(R.id.etQuantity)).setText(quantity);
        dialog().findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void cellOffersTheLesserOfStockAndWhatIsLeftToPick() {
        scan("b1");
        scan("cx");
        assertEquals("Доступно в ячейке: 3", text(dialog().getWindow().getDecorView(), R.id.tvDialogStock));
        enter("4");
        // Entering more than is offered shows an error and leaves the same dialog open.
        assertEquals("Превышен остаток!", ((EditText) dialog().findViewById(R.id.etQuantity)).getError().toString());
        enter("3");
        assertEquals("Строк: 0/3 | Штук: 3/9", details.CollectedLine.getText().toString());
        // 3 of 9 pieces is 33 percent.
        assertEquals(33, details.pbOverall.getProgress());

        scan("cy");
        // Y holds 10, but row 0 has only 5 − 3 = 2 left to pick, so 2 is offered.
        assertEquals("Доступно в ячейке: 2", text(dialog().getWindow().getDecorView(), R.id.tvDialogStock));
        dialog().findViewById(R.id.btnCancel).performClick();

        // X is now empty, so scanning it shows a toast instead of a dialog.
        scan("cx");
        assertEquals("В отсканированной ячейке нет товара либо товар отобран весь", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanPicksIntoTheFirstRowStillUnderPlan() {
        assertEquals(0, details.GetPosition("n1"));
        scan("b1");
        scan("cy");
        enter("5");
        // Row 0 is full at 5 of 5, so n1's next row under plan is row 1.
        assertEquals(1, details.GetPosition("n1"));
        scan("b1");
        assertEquals(Integer.valueOf(1), details.position);
        scan("cy");
        enter("1");
        assertEquals("1", text(row(rows, 1), R.id.Fact));
        // Both n1 rows have reached their plans, and GetPosition falls back to 0, the same value
        // it returns for an unknown GUID.
        assertEquals(0, details.GetPosition("n1"));
        assertEquals(0, details.GetPosition("unknown"));
    }

    @Test
    public void splitChecksTheQuantityAndShiftsLaterRows() {
        row(rows, 2).findViewById(R.id.btnSplit).performClick();
        // 4 exceeds row 2's plan of 3.
        enter("4");
        assertEquals("Превышен остаток!", ((EditText) dialog().findViewById(R.id.etQuantity)).getError().toString());
        // 0 is refused with a toast.
        enter("0");
        assertEquals("Некорректное количество!", ShadowToast.getTextOfLatestToast());
        row(rows, 2).findViewById(R.id.btnSplit).performClick();
        // Splitting off the whole plan of 3 adds a second toast and no new row.
        enter("3");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(3, rows.getAdapter().getItemCount());

        // Selects row 2 before the split above it, to show that the selected position moves with
        // its row.
        scan("b2");
        row(rows, 0).findViewById(R.id.btnSplit).performClick();
        enter("2");
        // The row inserted after row 0 pushes n2's row from 2 to 3.
        assertEquals(Integer.valueOf(3), details.position);
        assertEquals("3", text(row(rows, 0), R.id.Plan));
        assertEquals("2", text(row(rows, 1), R.id.Plan));
        assertEquals(3, details.GetPosition("n2"));
        scan("b1");
        scan("cy");
        enter("3");
        // Row 0, now planned at 3, is full after 3 from Y, so n1 moves on to the split-off row 1.
        assertEquals(1, details.GetPosition("n1"));
    }

    @Test
    public void resetReturnsToEachCellWhatWasPickedFromIt() {
        scan("b1");
        scan("cx");
        // Row 0 gets 3 from X and 2 from Y, which leaves X at 0 and Y at 8.
        enter("3");
        scan("cy");
        enter("2");
        row(rows, 0).findViewById(R.id.btnReset).performClick();
        assertEquals("0", text(row(rows, 0), R.id.Fact));
        assertEquals(3.0, details.stockMap.get("n1|X"), 0);
        // The reset returns each amount to the cell it came from, giving X back 3 and Y back its
        // full 10.
        assertEquals(10.0, details.stockMap.get("n1|Y"), 0);

        // a row whose cell has no stock entry
        row(rows, 2).findViewById(R.id.btnReset).performClick();
        assertEquals("0", text(row(rows, 2), R.id.Fact));
        // The n2 row has nothing picked and Z has no stock entry, so the reset must not create
        // positive stock there.
        assertEquals(0.0, details.stockMap.getOrDefault("n2|Z", 0.0), 0);
    }

    @Test
    public void highlightStopsWhenTheScreenCloses() {
        // Android shows a resumed activity's window; Robolectric leaves it hidden unless told.
        details.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        scan("b1");
        // The scan leaves a highlight task scheduled on the main looper.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // ZERO means no task is left scheduled after the screen was destroyed and a second of
        // looper time has passed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void scannerStaysOnWhenTheQuantityDialogIsClosedWithBack() {
        scan("b1");
        scan("cx");
        AlertDialog first = dialog();
        first.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The second cell scan opening a new dialog shows that scanning still works after the back
        // press.
        scan("cy");
        assertNotSame(first, dialog());
    }
}
