/*
 * Shows order documents fetched from the 1C service in a list. onCreate calls loadDocumentsFrom1C,
 * which sends a "GetOrder" request with the credentials the login screen stored, turns the XML
 * reply into Order objects with parse, and installs a fresh OrderAdapter. The adapter receives
 * docDetailsLauncher, and a RESULT_OK from any activity it launches runs the same load again,
 * which refreshes the list.
 */
package com.example.test_dezign;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.test_dezign.Orders.Order;
import com.example.test_dezign.Orders.OrderAdapter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class activity_doc_list extends AppCompatActivity
{
    private OrderAdapter adapter;
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; registering later, for example inside a click handler, throws.
     */
    private final ActivityResultLauncher<Intent> docDetailsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                if (result.getResultCode() == Activity.RESULT_OK)
                {
                    loadDocumentsFrom1C();
                }
            });
    /**
     * This is the same preferences file activity_login writes, read with the same keys
     * ("et_login", "et_password"), so the list uses whatever was saved at the last login attempt.
     */
    private static final String PREFS_NAME = "MySettings";

    private final OneCServices oneCServices = new OneCServices(this);
    ProgressBar loading_spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_doc_list);
        loading_spinner = findViewById(R.id.loading_spinner);
        loadDocumentsFrom1C();
    }

    /**
     * Document elements are matched case-insensitively at any depth. The child tags GUID, number,
     * warehouse, time and status are read only while inside one, and all other tags are skipped.
     * For example, <Documents><Document><GUID>a</GUID><number>7</number></Document></Documents>
     * gives one Order("a", "7", "", "", "").
     */
    public static List<Order> parse(String xmlData)
    {
        List<Order> list = new ArrayList<>();
        String guid = "", number ="", warehouse = "", time = "", status = "";

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlData));
            int eventType = parser.getEventType();
            boolean insideDocument = false;
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String tagName = parser.getName();
                switch (eventType) 
                {
                    case XmlPullParser.START_TAG:
                        if (tagName.equalsIgnoreCase("Document"))
                        {
                            // Resetting here keeps a field that is missing from one Document from
                            // inheriting the previous Document's value.
                            insideDocument = true;
                            guid = "";
                            number ="";
                            warehouse = "";
                            time = "";
                            status = "";
                        } else if (insideDocument)
                        {
                            if (tagName.equalsIgnoreCase("GUID")) 
                            {
                                // nextText leaves the parser on this child's END_TAG, so the
                                // next() at the loop end moves past it and the END_TAG case never
                                // sees the child.
                                guid = parser.nextText();
                            } 
                            else if (tagName.equalsIgnoreCase("number"))
                            {
                                number = parser.nextText();
                            } 
                            else if (tagName.equalsIgnoreCase("warehouse"))
                            {
                                warehouse = parser.nextText();
                            } 
                            else if (tagName.equalsIgnoreCase("time"))
                            {
                                time = parser.nextText();
                            }
                            else if (tagName.equalsIgnoreCase("status"))
                            {
                                status = parser.nextText();
                            } 
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagName.equalsIgnoreCase("Document")) 
                        {
                            insideDocument = false;
                            // An Order is added at every closing Document tag even if no child
                            // tags were found; in that case all of its fields are empty strings.
                            list.add(new Order(guid, number, warehouse, time, status));
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e)
        {
            // On a parse error the method still returns the orders completed before the failure,
            // possibly an empty list, rather than throwing.
            Log.e("OrderXmlParser", "Ошибка парсинга", e);
        }
        return list;
    }

    public void loadDocumentsFrom1C()
    {
        RecyclerView rvDocs = findViewById(R.id.rv_docs);
        // The list stays hidden while the spinner shows. On failure it remains hidden, leaving
        // only the toast.
        rvDocs.setVisibility(View.GONE);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String login = settings.getString("et_login", "");
        String password = settings.getString("et_password","");
        loading_spinner.setVisibility(View.VISIBLE);
        oneCServices.executeRequest(login, password, "GetOrder", null, new OneCServices.OneCResponseCallback() {
            @Override
            public void onSuccess(String responseBody) 
            {
                // Parsing runs in the callback itself, before the switch to the UI thread; only
                // the view updates go through runOnUiThread.
                List<Order> newOrders = parse(responseBody);
                runOnUiThread(() -> {
                    loading_spinner.setVisibility(View.GONE);
                    // Each successful load replaces the adapter, so the list is rebuilt from the
                    // reply rather than merged with earlier results.
                    adapter = new OrderAdapter(newOrders, docDetailsLauncher);
                    rvDocs.setAdapter(adapter);
                    rvDocs.setLayoutManager(new LinearLayoutManager(activity_doc_list.this));
                    rvDocs.setVisibility(View.VISIBLE);
                });
            }
            @Override
            public void onFailure(String errorMessage, int codeError)
            {
                runOnUiThread(() -> {
                    loading_spinner.setVisibility(View.GONE);
                    Toast.makeText(activity_doc_list.this, errorMessage, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
