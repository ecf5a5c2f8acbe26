package com.example.test_dezign;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.test_dezign.Nom.Nom;
import com.example.test_dezign.Nom.NomAdapter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class activity_doc_details extends AppCompatActivity implements BarcodeReceiver.BarcodeListener {
    private static final String PREFS_NAME = "MySettings";
    Integer listLength;
    Integer position;
    TextView tvOrderTimeData;
    TextView CollectedLine;
    ProgressBar loading_spinner;
    private static final String ACTION_SCAN = "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST";
    private NomAdapter adapter;
    private ItemTouchHelper.SimpleCallback swipeCallback; // Объявляем поле
    private int widthLeft; // Ширина кнопки "ПЕРЕСЧЕТ" (слева)
    private int widthRight; // Ширина кнопки "РАЗДЕЛИТЬ" (справа)
    RecyclerView rv_items;
    private BarcodeReceiver barcodeReceiver;
    ProgressBar pbOverall;
    private MediaPlayer Start1;

    private RecyclerView.ViewHolder lastSwipedViewHolder; // Храним ссылку на последнего перелистнутого элемента
    private RecyclerView recyclerView;
    private int swipedPosition = -1; // Позиция элемента, на котором сейчас открыты кнопки

    private final OneCServices oneCServices = new OneCServices(this);

    Map<String, String> Nombarcode = new HashMap<>();
    Map<String, String> Cellbarcode = new HashMap<>();
    Map<String, Double> stockMap = new HashMap<>();
    Map<String, List<Integer>> guidToPositionMap = new HashMap<>();

    private int getButtonsWidth() {
        // Переводим 100dp в пиксели
        return (int) (100 * getResources().getDisplayMetrics().density);
    }
    private int openedPosition = -1; // Позиция строки с открытыми кнопками
    private boolean isButtonsShown = false; // Показаны ли кнопки

    private List<Nom> nomList = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_doc_details);

        barcodeReceiver = new BarcodeReceiver(this);
        tvOrderTimeData = findViewById(R.id.tvOrderTimeData);
        CollectedLine = findViewById(R.id.CollectedLine);
        pbOverall = findViewById(R.id.pbOverall);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        loading_spinner = findViewById(R.id.loading_spinner);

        recyclerView = findViewById(R.id.rv_items);

        float density = getResources().getDisplayMetrics().density;
        widthLeft = (int) (160 * density);  // 160dp для ПЕРЕСЧЕТА
        widthRight = (int) (80 * density);  // 80dp для РАЗДЕЛИТЬ

        initSwipeCallback();

        Intent intent = getIntent();
        String orderGuid = intent.getStringExtra("order_guid");
        String orderNumber = intent.getStringExtra("order_number");
        String order_Time = intent.getStringExtra("order_Time");
        String et_login = settings.getString("et_login", "");
        String et_password = settings.getString("et_password", "");
        Map<String, String> params = new HashMap<>();
        params.put("GUID", orderGuid);

        // Список и адаптер

        adapter = new NomAdapter(nomList, widthLeft, widthRight, new NomAdapter.OnNomActionListener() {
            @Override
            public void onResetClick(Nom item, int position) {
                // Логика сброса (нажатие на ПЕРЕСЧЕТ)
                item.swipeState = 0;
                // Stock is keyed as GUID|Cell, the same form parse writes. Each cell gets back
                // what processPick took from it for this row; a cell with no stock entry counts as 0.
                for (Map.Entry<String, Double> picked : item.picked.entrySet()) {
                    stockMap.merge(item.GUID + "|" + picked.getKey(), picked.getValue(), Double::sum);
                }
                item.picked.clear();
                item.Fact = "0";
                adapter.notifyItemChanged(position);
                recyclerView.scrollToPosition(position);
                updateHeaderSummary();
            }

            @Override
            public void onSplitClick(Nom item, int position) {
                // Логика разделения (нажатие на РАЗДЕЛИТЬ)
                item.swipeState = 0;
                adapter.notifyItemChanged(position);
                // MaxSplit is what is still left to pick on this row, for example Plan 10 and Fact
                // 4 give 6. Plan and Fact must be whole-number strings or parseInt throws.
                Integer MaxSplit = Integer.parseInt(item.Plan) - Integer.parseInt(item.Fact);

                // 2. Создание билдера диалога
                AlertDialog.Builder builder = new AlertDialog.Builder(activity_doc_details.this);

                // 3. Инициализация кастомного макета
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_quantity, null);
                builder.setView(dialogView);

                // 4. Поиск элементов в макете
                TextView tvStock = dialogView.findViewById(R.id.tvDialogStock);
                EditText etQty = dialogView.findViewById(R.id.etQuantity);
                Button btnOk = dialogView.findViewById(R.id.btnConfirm);
                Button btnCancel = dialogView.findViewById(R.id.btnCancel);

                // 5. Установка текста
                tvStock.setText("Введите количество для новой строки");
                etQty.setText(Integer.toString(MaxSplit));
                etQty.selectAll();// Сразу выделяем текст для удобного ввода

                // 6. Создание объекта диалога с прозрачным фоном окна (для работы скруглений)
                AlertDialog dialog = builder.create();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }

                // 7. Логика кнопки ОК
                btnOk.setOnClickListener(v -> {
                    String val = etQty.getText().toString();
                    if (!val.isEmpty()) {
                        Integer qty = Integer.parseInt(val);
                        // Only an upper limit is checked here; executeSplit rejects zero, negative
                        // values and any amount not smaller than the whole Plan.
                        if (qty <= MaxSplit){
                                // position is the adapter index handed in when the button was
                                // pressed; a list change while the dialog is open would make it
                                // point to another row.
                                executeSplit(item, position, qty);
                            dialog.dismiss();
                        }else {
                            etQty.setError("Превышен остаток!");
                        }
                    }
                });
                // 8. Логика кнопки Отмена
                btnCancel.setOnClickListener(v -> dialog.dismiss());

                // 9. Отображение
                dialog.show();

                // 10. Поднимаем клавиатуру
                etQty.requestFocus();

            }

            @Override
            public void onSaveClick(Nom item, int position) {
                showSaveConfirmationDialog();
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Set twice; the layout manager is also replaced when the data arrives.
        recyclerView.setAdapter(adapter);
        loading_spinner.setVisibility(View.VISIBLE);
        oneCServices.executeRequest(
                et_login, et_password, "GetOrderNom", params,
                new OneCServices.OneCResponseCallback() {
                    @Override
                    public void onSuccess(String responseBody) {
                        // Если ошибки не было, работаем с данными
                        // parse fills nomList in place and returns the same list, so the adapter,
                        // which holds that list, sees the rows after notifyDataSetChanged. The
                        // three maps are filled by the same pass.
                        nomList = parse(nomList, responseBody, Nombarcode, Cellbarcode, stockMap);
                        listLength = nomList.size();
                        // Positions are recorded for every row, so GetPosition can find all rows
                        // sharing a GUID. This runs in the callback, before the UI block.
                        for (int i = 0; i < listLength; i++) {
                            addToMap(nomList.get(i).getGUID(), i);
                        }
                        // Обновление UI (Спиннер и адаптер)
                        runOnUiThread(() -> {
                            loading_spinner.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                            // The swipe helper is attached only once the rows exist, so no swipe
                            // is possible while the list is still loading.
                            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
                            itemTouchHelper.attachToRecyclerView(recyclerView);
                            recyclerView.setLayoutManager(new LinearLayoutManager(activity_doc_details.this));
                            // May open the save dialog at once if every planned quantity is
                            // already picked.
                            updateHeaderSummary();
                        });
                    }
                    @Override
                    public void onFailure(String errorMessage, int codeError) {
                        // Обработка сетевых ошибок или ошибок сервера
                        runOnUiThread(() -> {
                            loading_spinner.setVisibility(View.GONE);
                            // Показываем Toast, он исчезнет сам.
                            Toast.makeText(activity_doc_details.this, errorMessage, Toast.LENGTH_SHORT).show();
                        });
                    }
                }
        );

        tvOrderTimeData.setText(orderNumber + " от " + order_Time);

        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Если хоть что-то отобрано, спрашиваем подтверждение выхода
                Boolean NoExit = false;
                listLength = nomList.size();
                for (int i = 0; i < listLength; i++) {
                    if (!"0".equals(nomList.get(i).Fact)){
                        NoExit = true;
                        break;
                    }

                }
                if (NoExit){
                    showExitConfirmationDialog();
                }else{
                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        };
        dispatcher.addCallback(this, callback); // Привязываем callback к жизненному циклу Activity
    }

    private void initSwipeCallback() {
        // Swipe in both directions, no drag; the real result of a swipe is stored in
        // Nom.swipeState (0 hidden, 1 left buttons, 2 right button) and the item is never removed.
        swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder t) {
                // Reordering rows is not supported.
                return false;
            }
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int dir) {}

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                // When a new swipe starts, every other row with open buttons is closed, so at most
                // one row shows buttons at a time.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder != null) {
                    int currentPos = viewHolder.getBindingAdapterPosition();
                    // Проверяем каждый элемент в списке
                    for (int i = 0; i < nomList.size(); i++) {
                        // Если это не текущий элемент, и у него открыто состояние
                        if (i != currentPos && nomList.get(i).swipeState != 0) {
                            nomList.get(i).swipeState = 0; // Сбрасываем в СКРЫТО
                            adapter.notifyItemChanged(i); // Обновляем UI этой строки
                        }
                    }
                }

                // The state is settled on the transition to IDLE using the holder remembered from
                // the previous call, because the IDLE callback itself passes a null viewHolder.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && lastSwipedViewHolder != null) {
                    int pos = lastSwipedViewHolder.getBindingAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        Nom item = nomList.get(pos);
                        NomAdapter.NomViewHolder holder = (NomAdapter.NomViewHolder) lastSwipedViewHolder;
                        float finalX = holder.viewForeground.getTranslationX();

                        // swipeState is decided from where the foreground was left when the
                        // gesture ends: past half of widthLeft (80dp of 160dp) gives state 1, past
                        // half of widthRight to the left (40dp of 80dp) gives state 2, anything in
                        // between snaps back to 0.
                        if (finalX > (widthLeft * 0.5)) {
                            item.swipeState = 1;
                        } else if (finalX < -widthRight * 0.5) {
                            item.swipeState = 2;
                        } else {
                            item.swipeState = 0;
                        }
                        adapter.notifyItemChanged(pos);
                    }
                    lastSwipedViewHolder = null;
                }

                // Remembered so the next IDLE transition knows which row was being dragged; it
                // must be stored after the IDLE branch, or that branch would see the holder it
                // just cleared.
                if (viewHolder != null) {
                    lastSwipedViewHolder = viewHolder;
                }

                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public long getAnimationDuration(@NonNull RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
                // Swipe success and cancel animations are switched off so the row does not fly off
                // or spring back over the pinned translation set in onChildDraw.
                if (animationType == ItemTouchHelper.ANIMATION_TYPE_SWIPE_SUCCESS || animationType == ItemTouchHelper.ANIMATION_TYPE_SWIPE_CANCEL) {
                    return 0;
                }
                return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                NomAdapter.NomViewHolder holder = (NomAdapter.NomViewHolder) viewHolder;
                // getAdapterPosition can be NO_POSITION while a row is being removed or rebound;
                // nomList.get would then throw.
                Nom item = nomList.get(viewHolder.getAdapterPosition());

                // 1. Обработка анимации в процессе (свайп пальцем)
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (isCurrentlyActive) {
                        float clampedX;
                        // В состоянии НАЖАТО (Left)
                        if (item.swipeState == 1 || (item.swipeState == 0 && dX > 0)) {
                            // With the row already open on the left, dX is counted from the open
                            // position, so the drag starts at widthLeft; the result is held
                            // between 0 and widthLeft and cannot cross into the right side.
                            clampedX = Math.max(0, Math.min(
                                    (item.swipeState == 1) ? (widthLeft + dX) : dX,
                                    widthLeft));
                        }
                        // В состоянии НАЖАТО (Right)
                        else if (item.swipeState == 2 || (item.swipeState == 0 && dX < 0)) {
                            // Mirror of the left case: the drag starts at -widthRight when the row
                            // is already open on the right and stays between -widthRight and 0.
                            clampedX = Math.min(0, Math.max(
                                    (item.swipeState == 2) ? (dX - widthRight) : dX,
                                    -widthRight));
                        } else {
                            // Reached only for state 0 with dX of exactly zero, so no translation
                            // is applied.
                            clampedX = dX;
                        }
                        holder.viewForeground.setTranslationX(clampedX);
                    } else {
                        // 2. Пользователь отпустил палец - ставим в нужную позицию
                        float targetX = 0;
                        if (item.swipeState == 1) {
                            targetX = widthLeft;
                        } else if (item.swipeState == 2) {
                            targetX = -widthRight;
                        }
                        holder.viewForeground.setTranslationX(targetX);
                    }
                }

                // 3. Управление видимостью фона
                float currentX = holder.viewForeground.getTranslationX();
                // At exactly zero neither background is changed, so whichever was visible last
                // stays as it was.
                if (currentX > 0) {
                    holder.viewBackgroundLeft.setVisibility(View.VISIBLE);
                    holder.viewBackgroundRight.setVisibility(View.GONE);
                } else if (currentX < 0) {
                    holder.viewBackgroundLeft.setVisibility(View.GONE);
                    holder.viewBackgroundRight.setVisibility(View.VISIBLE);
                }
            }
            // Чтобы блок "прыгал" четко между 3 состояниями
            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                // A threshold above 1.0 cannot be reached by dragging, so a swipe never completes
                // and onSwiped is never called; rows only move between the three pinned states.
                return 10.0f; // Не даем ему "рандомно" там зависать
            }

            @Override
            public float getSwipeEscapeVelocity(float defaultValue) {
                // Likewise a fling can never count as a completed swipe.
                return 1000000f; // Бесконечно высокая скорость -> броском свайп не сработает
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerScanner();
    }
    @Override
    protected void onPause() {
        super.onPause();
        unRegisterScanner();
    }
    /**
     * Registered in onResume and removed in onPause, so scans reach this screen only while it is
     * in front. RECEIVER_EXPORTED lets the scans in, since the scanner service is another app.
     */
    public void registerScanner() {
        IntentFilter filter = new IntentFilter(ACTION_SCAN);
        ContextCompat.registerReceiver(this, barcodeReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }
    public void unRegisterScanner() {
        // Unregistering twice throws, which happens when the pick dialog has already unregistered
        // before onPause; the exception is ignored for that reason.
        try { unregisterReceiver(barcodeReceiver); }
        catch (Exception e) {}}

    /**
     * Reads four kinds of repeated block: Noms rows become Nom items with Fact "0", NomBarcodes
     * map barcode to GUID, CellBarcodes map barcode to cell, and Ostatkis map "GUID|Cell" to
     * stock. Child values are taken only between the opening and closing tag of their block, and
     * each block resets its fields on open, so one row's values do not carry into the next. A
     * later entry with the same key overwrites the earlier one.
     */
    public static List<Nom> parse(List<Nom> list, String xmlData, Map<String, String> Nombarcode, Map<String, String> Cellbarcode, Map<String, Double> stockMap) {
        int eventType;
        boolean insideDocument;
        boolean insideNomBarcodes;
        boolean insideCellBarcodes;
        boolean insideOstatkis;
        String currentGuid = "";
        String currentNom = "";
        String currentArt = "";
        String currentPlan = "";
        String currentcellRec = "";
        String NomBarcodesGUID = "";
        String NomBarcodesBarcode = "";
        String CellBarcodesCell = "";
        String CellBarcodesBarcode = "";
        String OstatkisGUID = "";
        String OstatkisCell = "";
        Double OstatkisOstatok = 0.0;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlData));
            eventType = parser.getEventType();
            insideDocument = false;
            insideNomBarcodes = false;
            insideCellBarcodes = false;
            insideOstatkis = false;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, but only START_TAG and END_TAG reach the switch
                // branches that use it.
                String tagName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Начало таблицы Noms
                        if (tagName.equalsIgnoreCase("Noms")) {
                            insideDocument = true;
                            // Сбрасываем данные для новой строки
                            currentGuid = "";
                            currentNom = "";
                            currentArt = "";
                            currentPlan = "";
                            currentcellRec = "";
                        } else if (insideDocument) {
                            // nextText moves the parser to the matching END_TAG, so that end tag
                            // is the event seen after parser.next and does not close a block.
                            if (tagName.equalsIgnoreCase("GUID")) currentGuid = parser.nextText();
                            else if (tagName.equalsIgnoreCase("Nom")) currentNom = parser.nextText();
                            else if (tagName.equalsIgnoreCase("Art")) currentArt = parser.nextText();
                            else if (tagName.equalsIgnoreCase("Plan")) currentPlan = parser.nextText();
                            else if (tagName.equalsIgnoreCase("CellRec"))  currentcellRec = parser.nextText();
                        }
                        //начало сбора таблицы NomBarcodes
                        if (tagName.equalsIgnoreCase("NomBarcodes")) {
                            insideNomBarcodes = true;
                            NomBarcodesGUID = "";
                            NomBarcodesBarcode = "";
                        } else if (insideNomBarcodes) {
                            if (tagName.equalsIgnoreCase("GUID")) NomBarcodesGUID = parser.nextText();
                            else if (tagName.equalsIgnoreCase("Barcode")) NomBarcodesBarcode= parser.nextText();
                        }
                        //начало сбора таблицы CellBarcodes
                        if (tagName.equalsIgnoreCase("CellBarcodes")) {
                            insideCellBarcodes = true;
                            CellBarcodesCell = "";
                            CellBarcodesBarcode = "";
                        } else if (insideCellBarcodes) {
                            if (tagName.equalsIgnoreCase("Cell")) CellBarcodesCell = parser.nextText();
                            else if (tagName.equalsIgnoreCase("Barcode")) CellBarcodesBarcode= parser.nextText();
                        }
                        //начало сбора таблицы Ostatkis
                        if (tagName.equalsIgnoreCase("Ostatkis")) {
                            insideOstatkis = true;
                            OstatkisGUID = "";
                            OstatkisCell = "";
                            OstatkisOstatok = 0.0;
                        } else if (insideOstatkis) {
                            if (tagName.equalsIgnoreCase("GUID")) OstatkisGUID = parser.nextText();
                            else if (tagName.equalsIgnoreCase("Cell")) OstatkisCell = parser.nextText();
                            else if (tagName.equalsIgnoreCase("Ostatok")) {
                                String Ostatok = parser.nextText();
                                // A non-numeric Ostatok throws, which ends the whole parse; rows
                                // read so far stay in the list.
                                OstatkisOstatok = Double.valueOf(Ostatok);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Если закрылась таблица Noms, добавляем объект в список
                        if (tagName.equalsIgnoreCase("Noms")) {
                            insideDocument = false;
                            list.add(new Nom(currentGuid, currentNom, currentArt, currentcellRec, currentPlan, "0"));
                        }
                        //если закрылась таблица NomBarcodes, добавляем запись в карту
                        if (tagName.equalsIgnoreCase("NomBarcodes")) {
                            insideNomBarcodes = false;
                            Nombarcode.put(NomBarcodesBarcode, NomBarcodesGUID);
                        }
                        //если закрылась таблица CellBarcodes, добавляем запись в карту
                        if (tagName.equalsIgnoreCase("CellBarcodes")) {
                            insideCellBarcodes = false;
                            Cellbarcode.put(CellBarcodesBarcode, CellBarcodesCell);
                        }
                        //если закрылась таблица Ostatkis, добавляем запись в карту
                        if (tagName.equalsIgnoreCase("Ostatkis")) {
                            insideOstatkis = false;
                            String stockKey = OstatkisGUID + "|" + OstatkisCell;
                            stockMap.put(stockKey, OstatkisOstatok);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e("OrderXmlParser", "Ошибка парсинга", e);
        }
        return list;
    }

    /**
     * Splits a row in two with the same GUID, name, article and cell: the old row keeps Plan minus
     * splitValue, and the new row under it gets splitValue and Fact "0". For example Plan 10 split
     * by 4 leaves 6 and adds a row of 4. Fact is not moved, so the old row may end up with Fact
     * above its new Plan.
     */
    private void executeSplit(Nom originalItem, int position, Integer splitValue) {
        // 1. Получаем текущий план
        Integer originalPlan = Integer.parseInt(originalItem.Plan);
        // 2. Проверка на "дурака"
        if (splitValue >= originalPlan || splitValue <= 0) {
            Toast.makeText(this, "Некорректное количество!", Toast.LENGTH_SHORT).show();
            return;
        }
        // 3. РАСЧЕТ: Сколько останется в старой строке после "отрыва"
        // Если план 100, а отделяем 40, то в старой строке останется 60
        Integer newOriginalPlan = originalPlan - splitValue;
        // 4. ОБНОВЛЯЕМ ИСХОДНУЮ СТРОКУ
        // Теперь её видимый план — это то, что ОСТАЛОСЬ
        originalItem.Plan = String.valueOf(newOriginalPlan);
        // 5. СОЗДАЕМ НОВУЮ СТРОКУ
        // В её План мы кладем то, что ВЫРВАЛИ
        Nom newItem = new Nom(
                originalItem.GUID,originalItem.Nom,originalItem.NomArt,originalItem.Cell,String.valueOf(splitValue),"0");
        // 6. ВСТАВЛЯЕМ в список прямо под текущей строкой
        nomList.add(position + 1, newItem);
        // 7. ОБНОВЛЯЕМ КАРТУ ПОЗИЦИЙ
        updateMapAfterSplit(position + 1); //  сдвигаем индексы после вставленной строки
        addToMap(nomList.get(position + 1).getGUID(), position + 1); //  добавляем новый элемент в карту
        // 8. ОБНОВЛЯЕМ ИНТЕРФЕЙС
        // Уведомляем адаптер, что у одной строки изменился текст плана,
        // и вставилась новая строка ниже.
        adapter.notifyItemChanged(position);
        adapter.notifyItemInserted(position + 1);
        // 9. Обновляем шапку (прогресс и строки)
        // Теперь строк стало больше (например, 17 строк вместо 16)
        updateHeaderSummary();
    }

    @Override
    public void onBarcodeReceived(String barcode, String symbology) {
        // A barcode is looked up as an item first; only if it is not an item is it tried as a
        // cell.
        String guidNom = Nombarcode.get(barcode);
        String Cell = Cellbarcode.get(barcode);
        if (guidNom != null){
            // The field position holds the last scanned item, and a later cell scan picks into
            // that row. GetPosition returns 0, not null, for an unknown GUID, but that case does
            // not reach here because the GUID came from the barcode map.
            position = GetPosition(guidNom);
            // Если нашли позицию - выделяем карточку
            if (position != null) {
                highlightScannedItem(position);
            }
        }
        // Проверяем, отсканирована ли ячейка и выбрали ли мы товар в списке
        else if (Cell != null && position != null) {
            // Получаем данные по текущей позиции
            String GUID = nomList.get(position).getGUID();
            if (GUID != null) {
                // Достаем остаток из stockMap (по ключу GUID|ячейка)
                Double Ostatok = stockMap.getOrDefault(GUID + "|" + Cell,0.0);
                // Вычисляем разницу между Planом и текущим Fact
                double Max = Double.parseDouble(nomList.get(position).getPlan()) - Double.parseDouble(nomList.get(position).getFact());
                // Берем минимальное значение (либо весь остаток, либо сколько нужно доотбрать, чтобы закрыть план)
                Ostatok = Math.min(Ostatok, Max);
                // Если в ячейке что-то есть, то только тогда показываем диалог
                if (Ostatok > 0) {
                    // intValue drops the fraction, so a stock of 2.7 offers 2.
                    showStyledDialog(Ostatok.intValue(), GUID, Cell);
                } else {
                    Toast.makeText(this, "В отсканированной ячейке нет товара либо товар отобран весь", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Only one row is highlighted at a time; all rows are redrawn because the old highlight may be
     * anywhere.
     */
    public void highlightScannedItem(int position) {
        // 1. Сбрасываем флаг выделения у всех элементов в списке
        // Это нужно, чтобы старые подсвеченные строки «погасли»
        for (Nom item : nomList) {
            item.isSelected = false;
        }
        // 2. Включаем выделение только для того элемента, который нашли
        nomList.get(position).isSelected = true;
        // 3. Обновляем UI (используем runOnUiThread, так как сканер может работать в фоне)
        runOnUiThread(() -> {
            adapter.notifyDataSetChanged(); // Перерисовываем список
            recyclerView.scrollToPosition(position); // Прокручиваем к найденному номеру
            updateHeaderSummary();
        });


    }
    private void showStyledDialog(Integer maxStock, String itemGuid, String cellGuid) {
        // Проверяем, не закрывается ли активность, чтобы не упасть
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Scans are stopped while the dialog is open so a second scan cannot open another dialog
        // over it. OK goes through processPick, Cancel re-registers, and so does closing the
        // dialog with Back or a tap outside it.
        unRegisterScanner();

        // 1. Создание билдера диалога
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Инициализация кастомного макета
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_quantity, null);
        builder.setView(dialogView);

        // 3. Поиск элементов в макете
        TextView tvStock = dialogView.findViewById(R.id.tvDialogStock);
        EditText etQty = dialogView.findViewById(R.id.etQuantity);
        Button btnOk = dialogView.findViewById(R.id.btnConfirm);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);

        // 4. Установка текста
        tvStock.setText("Доступно в ячейке: " + maxStock);
        etQty.setText(Integer.toString(maxStock));
        etQty.selectAll();// Сразу выделяем текст для удобного ввода

        // 5. Создание объекта диалога с прозрачным фоном окна (для работы скруглений)
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setOnCancelListener(d -> registerScanner());

        // 6. Логика кнопки ОК
        btnOk.setOnClickListener(v -> {
            String val = etQty.getText().toString();
            if (!val.isEmpty()) {
                // Only whole numbers are accepted; a decimal or too-long entry makes parseInt
                // throw. Zero or negative values pass the check.
                double qty = Integer.parseInt(val);
                if (qty <= maxStock) {
                        processPick(itemGuid, cellGuid, qty);
                        dialog.dismiss();
                    } else {
                        etQty.setError("Превышен остаток!");
                    }
            }
        });
        // 7. Логика кнопки Отмена
        btnCancel.setOnClickListener(v -> {
                registerScanner();
                dialog.dismiss();
        });
        // 8. Отображение
        dialog.show();

        // 9. Поднимаем клавиатуру
        etQty.requestFocus();
    }

    /**
     * Moves qty from the cell's stock to the row's Fact and stores the cell on the row. The stock
     * key must already exist, as its null value cannot be unboxed. GetPosition chooses the first
     * row with this GUID still below plan, which may not be the highlighted row after a split.
     */
    private void processPick(String itemGuid, String cellGuid, double qty) {
            // Здесь делаем самое основное:
                registerScanner();
                String key = itemGuid + "|" + cellGuid;
                Double currentStock = stockMap.get(key);
                stockMap.put(key, currentStock - qty);
            Integer position = GetPosition(itemGuid);
            if (position != null) {
                Nom item = nomList.get(position);
                double oldFact = Double.parseDouble((item.Fact));
                // Fact is kept as a whole-number string because of the int casts, so other
                // parseInt calls on Fact keep working.
                item.Fact = String.valueOf((int)oldFact + (int)qty);
                item.Cell = cellGuid;
                item.picked.merge(cellGuid, qty, Double::sum);
                // 3. Обновляем UI списка
                adapter.notifyItemChanged(position);
                recyclerView.scrollToPosition(position);
                updateHeaderSummary();
            }
    }
    /**
     * Lines are counted complete when Fact reaches a Plan above zero. A row with a non-numeric
     * Plan or Fact is left out of every total. Percent is cut down, for example 7 of 9 gives 77.
     */
    private void updateHeaderSummary() {
        if (nomList == null || nomList.isEmpty()) return;

        int totalLines = nomList.size();
        int completedLines = 0;
        double totalPlanQty = 0;
        double totalFactQty = 0;

        for (Nom item : nomList) {
            try {
                double p = Double.parseDouble(item.Plan != null ? item.Plan : "0");
                double f = Double.parseDouble(item.Fact != null ? item.Fact : "0");

                totalPlanQty += p;
                totalFactQty += f;

                // Если набрали всё или больше — строка закрыта
                if (f >= p && p > 0) completedLines++;
            } catch (NumberFormatException ignored) {}
        }

        int progressPercent = 0;
        if (totalPlanQty > 0) {
            progressPercent = (int) ((totalFactQty / totalPlanQty) * 100);
        }

        // Если прогресс больше 100 (переотбор), по визуалу режем до 100
        if (progressPercent > 100) progressPercent = 100;

        final int finalPercent = progressPercent;
        final int finalCompletedLines = completedLines;
        final double finalFactQty = totalFactQty;
        final double finalPlanQty = totalPlanQty;

        runOnUiThread(() -> {
            CollectedLine.setText(String.format("Строк: %d/%d | Штук: %.0f/%.0f",
                    finalCompletedLines, totalLines, finalFactQty, finalPlanQty));
            pbOverall.setProgress(finalPercent, true);
        });
        // Reaching 100 percent opens the save dialog on every call that finds it, including later
        // scans and splits, so it can open more than once.
        if (progressPercent == 100){
            showSaveConfirmationDialog();
        }
    }
    /**
     * Each GUID keeps a sorted list of every row that holds it, so rows higher in the list are
     * tried first. The same index added twice is kept twice.
     */
    public void addToMap(String guid,int position) {
        // 1. Если такого GUID еще нет, создаем под него пустой список
        if (!guidToPositionMap.containsKey(guid)) {
            guidToPositionMap.put(guid, new ArrayList<Integer>());
        }

        // 2. Кладем текущий индекс (position) в список по этому GUID
        guidToPositionMap.get(guid).add(position);

        // 3. Сразу сортируем список
        // Чтобы первыми всегда были строки, которые в списке стоят выше (сверху)
        Collections.sort(guidToPositionMap.get(guid));
    }
    /**
     * Every stored index at or after insertedAt moves down by one to follow the inserted row,
     * keeping the map and the last scanned row in step with nomList.
     */
    private void updateMapAfterSplit(int insertedAt) {
        if (position != null && position >= insertedAt) position++;
        // Проходим по всей нашей карте
        for (String guid : guidToPositionMap.keySet()) {
            List<Integer> positions = guidToPositionMap.get(guid);
            // Проверяем каждую позицию в списке адресов
            for (int i = 0; i < positions.size(); i++) {
                int currentIdx = positions.get(i);
                // Если строка, которая сейчас на этом месте,
                // находится ПОСЛЕ той, которую мы вставили
                if (currentIdx >= insertedAt) {
                    positions.set(i, currentIdx + 1); // Сдвигаем адрес на +1
                }
            }
        }
    }
    /**
     * Returns the first row for this GUID still below plan, or its first row if all are done. An
     * unknown GUID gives 0, the first row, and never -1.
     */
    public int GetPosition(String scannedGuid){
        int targetPosition = 0;
        List<Integer> positions  = guidToPositionMap.get(scannedGuid);

        if (positions != null) {
            targetPosition = -1;
            // Ищем в списке индексов (positions) то, что еще не доотбрано
            for (Integer pos : positions) {
                Nom item = nomList.get(pos);
                double plan = Double.parseDouble(item.Plan);
                double fact = Double.parseDouble(item.Fact);
                if (fact < plan) {
                    targetPosition = pos;
                    break;
                }
            }
            if (targetPosition  == -1) targetPosition  = positions.get(0);
        }
        return targetPosition;
    }

    private void showExitConfirmationDialog() {
        new AlertDialog.Builder(this, R.style.IndustrialDark_AlertDialog)
                .setTitle("Подтверждение выхода")
                .setMessage("Выйти? Прогресс отгрузки не сохраниться")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                })
                .setNegativeButton("Нет", null)
                .show();
    }
    private void showSaveConfirmationDialog() {
        // OK only returns RESULT_OK and finishes; nothing is sent or saved here, and the same
        // result is returned as for leaving without picking.
        new AlertDialog.Builder(this, R.style.IndustrialDark_AlertDialog)
                .setTitle("Подтверждение сохранения")
                .setMessage("Закончить отбор?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                })
                .setNegativeButton("Нет", null)
                .show();
    }

}
