/*
 * Adapts two parallel string lists into search-result rows, each showing the title and the text at
 * the same index.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bradaren.funa.R;

import java.util.ArrayList;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private ArrayList<String> result; 
	private ArrayList<String> resultTitle;

	public PlacesAutoCompleteAdapter(Activity context, ArrayList<String> pResult, ArrayList<String> pResulTitle) {
		// The base adapter gets pResult, so the row count is result's size, and resultTitle needs
		// at least as many entries.
		super(context, R.layout.geofence_location_search_results, pResult);
		this.context = context;
		result = pResult;
		resultTitle = pResulTitle;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
 		// Every call inflates a new row and does not reuse the passed-in view; with a null root,
 		// the attach flag has no effect.
 		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.geofence_location_search_results, null, true);
		TextView resultList = (TextView) rowView.findViewById(R.id.resultList);
		TextView resultListTitle = (TextView) rowView.findViewById(R.id.resultListTitle);
		
		resultListTitle.setText(resultTitle.get(position));
		resultList.setText(result.get(position));
		return rowView;
	}
}
