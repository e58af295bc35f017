package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Holder for a plain text item in a selection list.
 */
public class SelectHolder extends JViewHolder {
    /**
     * Конструктор по умолчанию
     * @param itemView - вьюха заполнения
     */
    public SelectHolder(View itemView) {
        super(itemView);
    }

    // ищим идентификатор для слоя
    protected static int r = R.layout.holder_select;

    /**
     * Id of the drawn item; -1 until draw runs.
     */
    public long mItemId = -1;

    /**
     * Конструктор создания итема адаптера
     * @param parent - родитель
     * @param own - адаптер
     */
    public SelectHolder(final ViewGroup parent, ApiViewAdapter own) {
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_select, parent, false));
        this.adapter = own;
    }

    /**
     * Отображение состояния итема
     * @param hasFocus - состояние фокусированности
     */
    @Override
    public void focus(boolean hasFocus ) {
        // Focused text is grey; unfocused text is light grey at about 70% opacity (alpha 178 of
        // 255).
        if( hasFocus )
            ((TextView)itemView.findViewById(R.id.name)).setTextColor(Color.parseColor("#606060"));
        else
            ((TextView)itemView.findViewById(R.id.name)).setTextColor(Color.argb(178, 238,238,238));
    }

    /**
     * Отображение состояния итема
     */
    public void updateState() {
        // Selected state mirrors whether this item's id equals the adapter's selectID; nothing
        // happens before data is set.
        if( data() != null )
           itemView.setSelected(adapter.selectID == data().getId());
    }

    @Override
    public void draw(JObject aObj) {
        // The id is stored before super.draw so it is already set while the base class draws.
        mItemId = aObj.getId();
        super.draw( aObj);

        // ищим элемент с текстом
        TextView tName = (TextView)itemView.findViewById(R.id.name);
        // записываем текст из имени итема
        tName.setText(aObj.toString());

    }


}
