/*
 * Lists QueryRow entries as numbered text rows, each with a button that opens ExerciseActivity for
 * that row. The adapter holds the caller's list as given. type sets the range: type 0 shows at
 * most the first three rows, and type 1 shows all of them. getView fills the row text only for
 * these two types and recycles rows through a ViewHolder stored as the view tag.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lz.zs.R;
import com.sellalia.common.bean.QueryRow;
import com.sellalia.options.activity.ExerciseActivity;

import java.util.ArrayList;
import java.util.List;

public class ExerciseListAdapter extends BaseAdapter{

    private Context context;
    private List<QueryRow> orders = new ArrayList<>();
    private int type; // 0 只显示前三项

    public ExerciseListAdapter(Context context, List<QueryRow> orders, int type) {
        this.orders = orders;
        this.context = context;
        this.type = type;
    }

    @Override
    public int getCount() {
        // A null list counts as empty. With five rows, type 0 gives min(5, 3) = 3 rows and type 1
        // gives 5.
        return orders == null?0:(type == 0?Math.min(orders.size(), 3):orders.size());
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ql_fragment_sy_lst, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.tv_content1);
            holder.button = (Button) convertView.findViewById(R.id.btn_r1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(type == 0) {
            // When type is 0, getCount limits the list to the first three rows.
            if(position<3) {
                // Numbering is one-based, so position 0 is shown as "1." followed by the name and
                // the expiry date.
                holder.textView.setText((position + 1) + "." + orders.get(position).name + "到期日" + orders.get(position).expireDate);

            }
        }else if(type == 1) {
            holder.textView.setText((position+1)+"."+orders.get(position).name+"到期日"+orders.get(position).expireDate);
        }

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ExerciseActivity.class);
                // The whole QueryRow goes into the intent under "select_item", so QueryRow must be
                // Serializable or Parcelable for putExtra to accept it. Each bind installs a new
                // listener that captures that bind's position.
                intent.putExtra("select_item", orders.get(position));
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    public final class ViewHolder {
        public TextView textView;
        public Button button;
    }
}
