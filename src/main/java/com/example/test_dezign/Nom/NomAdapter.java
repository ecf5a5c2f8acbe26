/*
 * Binds a list of Nom items into swipeable table rows: each row shows the item's text fields, an
 * animated dashed border whose colour and motion follow Plan, Fact and isSelected, and a
 * foreground that swipeState shifts to reveal a left or right button panel. The adapter keeps the
 * caller's list without copying it, so the owner changes items in place and then notifies the
 * adapter. The three row buttons look up the item by the holder's current position and report it
 * through OnNomActionListener.
 */
package com.example.test_dezign.Nom;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.test_dezign.R;

import java.util.List;

public class NomAdapter extends RecyclerView.Adapter<NomAdapter.NomViewHolder> {
    /**
     * Read again at click time by position, so it must stay in step with the notifications sent to
     * the adapter.
     */
    private List<Nom> orderNom;

    private Context context;

    private OnNomActionListener actionListener;

    /**
     * Translation distances in pixels: widthLeft for swipeState 1, widthRight negated for
     * swipeState 2.
     */
    private int widthLeft = 0;
    private int widthRight = 0;

    /**
     * Every callback receives the item taken from orderNom at the moment of the click together
     * with its position.
     */
    public interface OnNomActionListener {
        void onSaveClick(Nom item, int position);
        void onSplitClick(Nom item, int position);
        void onResetClick(Nom item, int position);
    }


    public NomAdapter(List<Nom> orderNom,int widthLeft,int widthRight, OnNomActionListener listener) {
        this.orderNom = orderNom;
        this.widthLeft = widthLeft;
        this.widthRight = widthRight;
        this.actionListener = listener;
    }


    @Override
    public NomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_table_row, parent, false);
        return new NomViewHolder(view);
    }


    @Override
    public void onBindViewHolder(NomViewHolder holder, int position) {
        Nom item = orderNom.get(position);
        holder.Nom.setText(item.getNom());
        holder.NomArt.setText(item.getNomArt());
        holder.Cell.setText(item.getCell());
        holder.Plan.setText(item.getPlan());
        holder.Fact.setText(item.getFact());


        // Runs before the swipe logic and on every bind, because the holder's single border
        // drawable still carries the colour and animation state of whatever item it showed before.
        holder.bindSelectedState(item);

        // --- ЛОГИКА ОТОБРАЖЕНИЯ ЭЛЕМЕНТОВ SWIPE ---
        holder.viewBackgroundLeft.setVisibility(View.GONE);
        // Both panels are hidden first because a recycled holder may come from a row in another
        // swipe state; without this its old panel would stay visible.
        holder.viewBackgroundRight.setVisibility(View.GONE);

        if (item.swipeState == 1) { // Смещено вправо (показываем АКТИВНУЮ кнопку слева)
            // With widthLeft 200 the foreground slides 200 px to the right, uncovering the left
            // panel behind it.
            holder.viewForeground.setTranslationX(widthLeft);
            holder.viewBackgroundLeft.setVisibility(View.VISIBLE);
        } else if (item.swipeState == 2) { // Смещено влево (показываем АКТИВНЫЕ кнопки справа)
            holder.viewForeground.setTranslationX(-widthRight);
            holder.viewBackgroundRight.setVisibility(View.VISIBLE);
        } else { // Исходное состояние (0)
            // Resetting to 0 is needed for the same recycling reason as the panels above.
            holder.viewForeground.setTranslationX(0);
        }

    }

    @Override
    public int getItemCount() {
        return orderNom.size();
    }


    /**
     * An inner class rather than a static one, so the click listeners can reach orderNom and
     * actionListener of the adapter.
     */
    public class NomViewHolder extends RecyclerView.ViewHolder {

        public View viewForeground;

        public View viewBackgroundLeft;
        public View viewBackgroundRight;

        public TextView Nom;
        public TextView NomArt;
        public TextView Cell;
        public TextView Plan;
        public TextView Fact;

        public ImageView btnReset,btnSplit, btnComplete;

        /**
         * One drawable per holder, reused across binds; start and stop state carries over to the
         * next item bound, which is why bindSelectedState sets it explicitly in both branches.
         */
        private MovingBorderDrawable movingDrawable;



        public NomViewHolder(View itemView) {
            super(itemView);

            viewForeground = itemView.findViewById(R.id.view_foreground);

            viewBackgroundLeft = itemView.findViewById(R.id.view_background_left);
            viewBackgroundRight = itemView.findViewById(R.id.view_background_right);

            Nom = itemView.findViewById(R.id.Nom);
            NomArt = itemView.findViewById(R.id.NomArt);
            Cell = itemView.findViewById(R.id.Cell);
            Plan = itemView.findViewById(R.id.Plan);
            Fact = itemView.findViewById(R.id.Fact);

            // 🟢 Создаем экземпляр анимированного Drawable
            movingDrawable = new MovingBorderDrawable();

            btnReset = itemView.findViewById(R.id.btnReset);
            btnSplit = itemView.findViewById(R.id.btnSplit);
            btnComplete = itemView.findViewById(R.id.btnComplete);


            btnReset.setOnClickListener(v -> {
                // The position is read when the click happens, not captured at bind, so inserts or
                // removals since binding still map to the right item; NO_POSITION comes back while
                // the holder is being removed or the adapter data is waiting for a layout.
                int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    actionListener.onResetClick(orderNom.get(pos), pos);
                }
            });
            btnSplit.setOnClickListener(v -> {
                int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    actionListener.onSplitClick(orderNom.get(pos), pos);
                }
            });
            btnComplete.setOnClickListener(v -> {
                int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    actionListener.onSaveClick(orderNom.get(pos), pos);
                }
            });




            // Клик по элементу списка ничего не делает
            itemView.setOnClickListener(new View.OnClickListener() {
                // Setting any listener marks the row clickable, so taps on the row itself are
                // consumed here and do nothing.
                @Override
                public void onClick(View v) {
                }
            });
        }


        /**
         * Вспомогательный метод для обновления UI на основе состояния полей объекта Nom.
         * Устанавливает Drawable обводки на основной элемент списка (viewForeground).
         */
        void bindSelectedState(Nom item) {
            // These zeros remain when parsing fails. A row counts as finished only when plan is
            // above zero and fact reaches it: plan "10" with fact "10" is finished, plan "10" with
            // fact "7" is not, and plan "0" never is.
            double plan = 0.0;
            double fact = 0.0;

            // === ПАРСИНГ ДАННЫХ И ОПРЕДЕЛЕНИЕ СТАТУСА ===
            try {
                // Пытаемся прочитать значения из полей Plan и Fact (как String)
                // Добавляем проверку на null, чтобы избежать NullPointerException
                plan = Double.parseDouble(item.Plan != null ? item.Plan : "0");
                // If the Plan parse throws, this line is skipped and fact stays 0 as well; a
                // decimal comma such as "2,5" makes Double.parseDouble throw.
                fact = Double.parseDouble(item.Fact != null ? item.Fact : "0");
            } catch (Exception e) {
                // Если парсинг не удался (пустая строка, буквы и т.п.), значения остаются 0
            }

            // Рассчитываем, завершен ли элемент
            boolean isFinished = (fact >= plan && plan > 0);

            // Всегда устанавливаем объект MovingBorderDrawable
            viewForeground.setBackground(movingDrawable);


            // Устанавливаем базовый цвет: зелёный или жёлтый
            if (isFinished) {
                // Если выполнено: Зеленый
                movingDrawable.setBorderColor(Color.parseColor("#4CAF50"));
            } else {
                // Если не выполнено: Желтый
                movingDrawable.setBorderColor(Color.parseColor("#FFD700"));
            }



            // === УПРАВЛЕНИЕ АНИМАЦИЕЙ ДВИЖЕНИЯ ===

            if (item.isSelected) { // Строка выбрана
                // Анимированная обводка
                movingDrawable.start();
            } else { // Строка не выбрана
                // Обычное состояние
                movingDrawable.stop();

                // Если элемент не завершен, убираем обводку (прозрачный цвет)
                if (!isFinished) {
                    // Overrides the yellow set above, so an unselected unfinished row keeps the
                    // drawable but shows no border, while an unselected finished row keeps a still
                    // green dashed border.
                    movingDrawable.setBorderColor(Color.TRANSPARENT);
                }

            }
        }

    }


}
