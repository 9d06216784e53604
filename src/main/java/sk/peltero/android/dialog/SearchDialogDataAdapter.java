/*
 * Feeds a list view from a Vector of NodeData rows and shows each row's Name child as one line of
 * text in the Roboto Regular font. The constructor loads the typeface once from the activity's
 * assets and keeps the caller's Vector itself, or an empty one for null. getCount, getItem and
 * getView all read that same Vector by position.
 */
package sk.peltero.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import sk.peltero.android.R;
import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.UtilsNodeData;

/*trieda, ktora spravuje obsah tabulky v danom layoute ako adapterView,
namiesto interneho zoznamu tabulky sa pouzije zoznam hodnot z data*/
public class SearchDialogDataAdapter extends BaseAdapter {
	private Vector<NodeData> listData = null;		//data tabulky
	private Activity activity = null;	//aktivita, v ktorej pracuje adapter
	/**
	 * One helper is reused for every row; getView points it at the current row before reading
	 * Name.
	 */
	private UtilsNodeData und = null;   	//Utils pre pracu s datovyn adresarovym stromom
	private LayoutInflater rowInflater = null;		//nadstavbovy buildr, z ktoreho sa budu vytvarat riadky akoo vonkajsie layouty
	private Typeface robotoRegular = null;
	
	//konstruktor, ktory dostane aktivitu a data ako NodeData Vector
	public SearchDialogDataAdapter(Activity activity, Vector<NodeData> listData) {		
		this.activity = activity;
		robotoRegular = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Roboto-Regular.ttf");
		und = new UtilsNodeData(null);
		if(listData == null) {
			// A null list becomes an empty Vector, so getCount returns 0 instead of throwing.
			this.listData = new Vector<NodeData>();
		} else {
			this.listData = listData;
		}
	}
	
	//vrati pocet riadkov tabulky
	@Override
	public int getCount() {
		return listData.size();
	}
	//vrati prvok na pozicii position
	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}
	//vrati id riadku na pozicii position
	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids follow the Vector's current order.
		return position;
	}	
	//vrati zobrazenie riadka jedneho elementu na pozicii position
	//vrati riadok ako LinearLayout, pri chybe prazdny TextView
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		View row = null;		//zabalovacia vrstava, aka sa musi vratit v tejto metoda
		try {
			rowInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   //vytiahneme z aktivity zabalovaci buildr
			// A fresh row is inflated on every call, and convertView is not reused.
			row = (LinearLayout)rowInflater.inflate(R.layout.layout_dialog_row, null);  //vytiahneme zo zabalovacieho buildra linear layout pre pre riadok tabulky ako prvok spravy tabulky
			TextView tv = (TextView)row.findViewById(R.id.dialog_row_text);
			und.setNode(listData.get(position));
			tv.setText(und.getChild("Name").nodeData);
			tv.setTypeface(robotoRegular);
		} catch (Exception e) {       //ak sa nieco nepodari, vratime prazdny textview
			// Any failure, e.g. a row without a Name child, yields an empty TextView instead of an
			// exception thrown to the list.
			row = new TextView(activity);
		}
		return row;
	}
}
