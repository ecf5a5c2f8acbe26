/*
 * Shows orders in a RecyclerView, one item_document row per order with its number, time, status
 * and warehouse. updateList swaps the shown list, while the copy taken in setFullList stays as the
 * unfiltered source that getFullList returns. Tapping a row opens activity_doc_details through the
 * supplied launcher, so the result goes back to whoever registered it.
 */
package com.example.test_dezign.Orders;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.RecyclerView;

import com.example.test_dezign.R;
import com.example.test_dezign.activity_doc_details;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    private List<Order> orderList;
    /**
     * Stays null until setFullList is called; updateList never changes it, so a filter can rebuild
     * from it.
     */
    private List<Order> fullList;
    private Context context;
    private ActivityResultLauncher<Intent> launcher;

    // Основной конструктор
    public OrderAdapter(List<Order> orderList, ActivityResultLauncher<Intent> launcher) {
        this.orderList = orderList;
        this.launcher = launcher;
    }

    // Для поиска (сохраняем полный список)
    public void setFullList(List<Order> list) {
        // Copied so later changes to the caller's list leave the unfiltered source as it was;
        // orderList keeps the caller's own list, and no redraw is requested here.
        this.fullList = new ArrayList<>(list); // копия списка
        this.orderList = list;
    }

    // Обновление списка (например, при фильтрации)
    public void updateList(List<Order> list) {
        this.orderList = list;
        notifyDataSetChanged();
    }

    public List<Order> getFullList() {
        return fullList;
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for the click handler, which needs a Context to build the Intent; rows exist only
        // after this runs.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_document, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        Order currentOrder = orderList.get(position);
        holder.tvOrderNumber.setText(currentOrder.getNumber());
        holder.tvOrderTime.setText(currentOrder.getTime());
        holder.tvOrderStatus.setText(currentOrder.getStatus());
        holder.tvOrderWarehouse.setText(currentOrder.getWarehouse());
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public TextView tvOrderNumber, tvOrderTime, tvOrderStatus, tvOrderWarehouse;

        public OrderViewHolder(View itemView) {
            super(itemView);

            tvOrderNumber = itemView.findViewById(R.id.tvOrderNumber);
            tvOrderTime = itemView.findViewById(R.id.tvOrderTime);
            tvOrderStatus = itemView.findViewById(R.id.tvOrderStatus);
            tvOrderWarehouse = itemView.findViewById(R.id.tvOrderWarehouse);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click while the row is being removed or rebound gives NO_POSITION and is
                    // ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Reads the adapter's current orderList, so after updateList a click maps
                        // into the filtered list.
                        Order clickedOrder = orderList.get(position);
                        // Only GUID, number and time are passed; warehouse and status are not
                        // sent.
                        Intent intent = new Intent(context, activity_doc_details.class);
                        intent.putExtra("order_guid", clickedOrder.getGUID());
                        intent.putExtra("order_number", clickedOrder.getNumber());
                        intent.putExtra("order_Time", clickedOrder.getTime());
                        launcher.launch(intent);
                    }
                }
            });
        }
    }
}
