/*
 * Renders Wi-Fi network rows from a list of maps keyed by SSID, security and signal, showing an
 * open or secured label, a lock icon and one of five signal drawables per row. One selected
 * position gets an expanded password area, and that row's EditText is kept so getPassword and the
 * show/hide toggle act on it. setConnectSsid records the connected network's SSID, which hides
 * that network's top section in the list, and posts an update that fills a separate set of views
 * with its details. Every row map needs non-null values for all three keys, and the signal value's
 * text must parse as an integer.
 */
package com.evmero.nettv.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evmero.nettv.R;

import java.util.List;
import java.util.Map;

public class WifiAdapter extends SimpleAdapter {
	private static final String TAG = "WifiAdapter";
    public static final String ITEM_WIFI_SSID = "wifi_ssid";
    public static final String ITEM_WIFI_SECURITY = "wifi_security";
    public static final String ITEM_WIFI_SIGNAL = "wifi_signal";
    public static final String ITEM_WIFI_LOCK = "wifi_lock";
    
    /**
     * Each inflated row stores one of these as its tag, but getView fills every field again on
     * each call.
     */
    public class ViewHolder{
    	public TextView textSSID;
    	public TextView textSecurity;
        public ImageView imageLock;
        public ImageView imageSignal;
        public RelativeLayout mLayoutTop;
        public RelativeLayout mLayoutBottom;
        public ImageView imageDisplay;
        public EditText editPwd;
    };
    
    /**
     * Positions start at 0, so -1 means no row is selected and the password area stays hidden on
     * every row.
     */
    private int mSelected = -1;
    /**
     * Empty until setConnectSsid runs; getView compares it with each row's SSID to hide the
     * connected network's top section.
     */
    private String conssid = "";
    /**
     * Assigned only when getView binds the selected row, so getPassword and the visibility toggle
     * need a selected row to have been drawn first.
     */
    private EditText mEditText;
    
    private Context context;
    
    private List<? extends Map<String, ?>> mData;
    private int mResource;
    private int[] mTo;
    private String[] mFrom;
    private ViewBinder mViewBinder;
    
    private LayoutInflater mInflater;
    public WifiAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
		mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Returns the text of the password field in the most recently drawn selected row.
     */
    public String getPassword(){
    	return mEditText.getText().toString();
    }
    
    public void setSelected(int pos){
    	mSelected = pos;
    }
    
    public int getSelected(){
    	return mSelected;
    }
    
    /**
     * The SSID is stored at once, but the view changes run inside a Runnable posted to the given
     * handler, so they happen on that handler's thread.
     */
    public void setConnectSsid(final String ssid,Handler mainUIHandler,
    		final TextView textSSID,final TextView textSecurity,final ImageView imageLock,final ImageView imageSignal){
		this.conssid = ssid;
		mainUIHandler.post(new Runnable(){
			@Override
			public void run() {
		    	for(int i = 0; i < mData.size(); i++){
		    		// Rows are matched by exact SSID text; the break below stops at the first
		    		// match, and if nothing matches the passed views are left unchanged.
		    		if(!conssid.equals(mData.get(i).get(ITEM_WIFI_SSID).toString())){
		    			continue;
		    		}
		    		textSSID.setText(ssid);
		    		textSecurity.setText(R.string.wifi_list_connect);
		    		
		            if(mData.get(i).get(ITEM_WIFI_SECURITY).toString().equals("NONE")){
		            	imageLock.setVisibility(View.INVISIBLE);
		    		}else{
		    			imageLock.setVisibility(View.VISIBLE);
		    		}
		            
		            // Integer.valueOf throws NumberFormatException for non-numeric text; for
		            // example 75 fails the 80 test and gets wifi_signal_60, while 19 falls through
		            // to wifi_signal_0.
		            int signal = Integer.valueOf(mData.get(i).get(ITEM_WIFI_SIGNAL).toString());
		    		if(signal>=80){
		    			imageSignal.setBackgroundResource(R.drawable.wifi_signal_80);
		    		}else if(signal>=60){
		    			imageSignal.setBackgroundResource(R.drawable.wifi_signal_60);
		    		}else if(signal>=40){
		    			imageSignal.setBackgroundResource(R.drawable.wifi_signal_40);
		    		}else if(signal>=20){
		    			imageSignal.setBackgroundResource(R.drawable.wifi_signal_20);
		    		}else{
		    			imageSignal.setBackgroundResource(R.drawable.wifi_signal_0);
		    		}    		
		    		break;
		    	}
				
			}
			
		});
		   	
    }
    
    @Override
    public View getView(int position, View convertView, android.view.ViewGroup parent) {
    	
    	final ViewHolder holder; 	   
    	// New rows are inflated without a parent; reused rows bring their holder back through the
    	// tag.
    	if (convertView == null) {
    		holder = new ViewHolder();
    		convertView = mInflater.inflate(R.layout.wifi_item, null);
    		convertView.setTag(holder);
    	} else {
    		holder = (ViewHolder)convertView.getTag();
    	}
    	holder.textSSID = (TextView)convertView.findViewById(R.id.text_ssid);
    	holder.textSecurity = (TextView)convertView.findViewById(R.id.text_security);
    	holder.imageLock = (ImageView)convertView.findViewById(R.id.image_lock);
    	holder.imageSignal = (ImageView)convertView.findViewById(R.id.image_signal);
    	holder.mLayoutBottom = (RelativeLayout)convertView.findViewById(R.id.layout_wifi_item_bottom);
    	holder.mLayoutTop = (RelativeLayout)convertView.findViewById(R.id.layout_wifi_item_top);
    	holder.imageDisplay = (ImageView)convertView.findViewById(R.id.image_display);
    	holder.editPwd = (EditText)convertView.findViewById(R.id.edit_pwd);
    	
    	// The connected network's top section is removed from the list.
    	if(conssid.equals(mData.get(position).get(ITEM_WIFI_SSID).toString())){
    		holder.mLayoutTop.setVisibility(View.GONE);
	    }else{
	    	holder.mLayoutTop.setVisibility(View.VISIBLE);
	    }
    	// Both branches set the bottom layout and the top background, so a recycled row never
    	// keeps the selection look of the row it showed before.
    	if(position == mSelected){
    		holder.mLayoutBottom.setVisibility(View.VISIBLE);
    		holder.mLayoutBottom.setBackgroundResource(R.drawable.wifi_pwd_item_selected);
    		holder.mLayoutTop.setBackgroundResource(R.drawable.epg_item_selected);
    		// Remembers the selected row's field for getPassword and the toggle listener.
    		mEditText = holder.editPwd;
    	}else{
    		holder.mLayoutBottom.setVisibility(View.GONE);
        	holder.mLayoutTop.setBackgroundResource(R.color.transparent);
    	}
    	
        holder.textSSID.setText(mData.get(position).get(ITEM_WIFI_SSID).toString());
        // Only the exact text NONE counts as an open network; any other value shows the secured
        // label and the lock.
        if(mData.get(position).get(ITEM_WIFI_SECURITY).toString().equals("NONE")){
        	holder.textSecurity.setText(R.string.wifi_list_open);
        	holder.imageLock.setVisibility(View.INVISIBLE);
		}else{
			holder.textSecurity.setText(R.string.wifi_list_security);
			holder.imageLock.setVisibility(View.VISIBLE);
		}
        
        int signal = Integer.valueOf(mData.get(position).get(ITEM_WIFI_SIGNAL).toString());
		if(signal>=80){
			holder.imageSignal.setBackgroundResource(R.drawable.wifi_signal_80);
		}else if(signal>=60){
			holder.imageSignal.setBackgroundResource(R.drawable.wifi_signal_60);
		}else if(signal>=40){
			holder.imageSignal.setBackgroundResource(R.drawable.wifi_signal_40);
		}else if(signal>=20){
			holder.imageSignal.setBackgroundResource(R.drawable.wifi_signal_20);
		}else{
			holder.imageSignal.setBackgroundResource(R.drawable.wifi_signal_0);
		}

		// Toggles the password field between visible and hidden text
		holder.imageDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText = mEditText;
				Log.d(TAG, "editText inputType="+editText.getInputType());
				// Only an exact match on visible password text switches to hidden password text.
				// Any other input type switches to visible password text.
				if(editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)){
					v.setBackgroundResource(R.drawable.image_wifi_pwd_disable);
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					editText.invalidate();
				}else{
					v.setBackgroundResource(R.drawable.image_wifi_pwd_enable);
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					editText.invalidate();
				}		
			}
		});
			
        return convertView;
    }
    
    /**
     * Reads the View array tag that createViewFromResource stores, where the entry at index i was
     * found by mTo[i] and is filled from the map value under mFrom[i]; a null row map leaves the
     * view untouched.
     */
    private void bindView(int position, View view) {
        final Map dataSet = mData.get(position);
        if (dataSet == null) {
            return;
        }

        final ViewBinder binder = mViewBinder;
        final View[] holder = (View[]) view.getTag();
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;
        
        if(mSelected == position){
    		view.setBackgroundResource(R.drawable.channel_item_selected);
    	}

        for (int i = 0; i < count; i++) {
            final View v = holder[i];
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                // A null map value becomes empty text, and a toString that returns null is also
                // turned into empty text.
                String text = data == null ? "" : data.toString();
                if (text == null) {
                    text = "";
                }

                boolean bound = false;
                // A binder that returns true has handled the view, and the type checks below are
                // skipped.
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text);
                }

                if (!bound) {
                	// LinearLayout entries only get a transparent background; TextViews get the
                	// text; ImageViews take an Integer as a resource id or a Bitmap directly, and
                	// any other value type leaves the image as it is.
                	if(v instanceof LinearLayout){
                		v.setBackgroundColor(Color.TRANSPARENT);
                	}else if (v instanceof TextView) {
                        setViewText((TextView) v, text);
                    } else if (v instanceof ImageView) {
                        if (data instanceof Integer) {
                            setViewImage((ImageView) v, (Integer) data);
                        } else if(data instanceof Bitmap){
                        	setViewImage((ImageView) v, (Bitmap)data);
                        }                  
                    } else {
                        // Any other view type stops binding with IllegalStateException.
                        throw new IllegalStateException(v.getClass().getName() +
                                " is not a " +
                                " view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
    }
    
    /**
     * Inflates against the parent without attaching to it, then caches one lookup per id in mTo as
     * a View array tag so reused views skip the findViewById calls.
     */
    private View createViewFromResource(int position, View convertView,
            ViewGroup parent, int resource) {
        View v;
        if (convertView == null) {
            v = mInflater.inflate(resource, parent, false);

            final int[] to = mTo;
            final int count = to.length;
            final View[] holder = new View[count];

            for (int i = 0; i < count; i++) {
                holder[i] = v.findViewById(to[i]);
            }

            v.setTag(holder);
        } 
        else {
            v = convertView;
        }

        bindView(position, v);

        return v;
    }
    
    @Override
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }
    
    /**
     * Overload for map values that are already decoded bitmaps.
     */
    public void setViewImage(ImageView v, Bitmap bm) {
        v.setImageBitmap(bm);
    }
}
