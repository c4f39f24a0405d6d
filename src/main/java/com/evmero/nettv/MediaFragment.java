/*
 * Lists the .ts recordings in a media folder on external storage in a sliding panel, together with
 * free and total storage space, and lets the user play or delete a recording. showMediaFragment
 * rescans the folder into mArrayMeida, which backs the list adapter, then slides the panel in.
 * Tapping a row hands its file path to an external viewer. showDialog opens a confirm dialog whose
 * OK button deletes the file matching mDialogValue and removes its row. The panel starts hidden,
 * and onCreateView must have run before any other method because they all use the views and
 * adapter it creates.
 */
package com.evmero.nettv;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaFragment extends Fragment {

    private static String TAG = "MediaFragment";

    private final int MSG_UPDATE_MEDIA_LIST = 13;
    private final String PATH_MEDIA = "PADTV_HD_media";
    private LayoutInflater mLayoutInflater = null;

    /**
     * Backs mAdapterMeida, so any change must be followed by notifyDataSetChanged. Each map holds
     * media_path, media_icon, media_name, media_date and media_duration, all filled in
     * getMediaFiles.
     */
    private ArrayList<HashMap<String, Object>> mArrayMeida;
    private MediaAdapter mAdapterMeida;
    private TextView mTextStorage;
    private ProgressBar mProgressStorage;
    private RelativeLayout mLayoutMedia;
    private ListView mListMedia;

    /**
     * Set by showDialog; media_name is read into mDialogValue only when the type is 0.
     */
    private int mDialogType;
    private String mDialogValue;
    /**
     * Non-null only while a dialog is open, because the dismiss listener clears it.
     */
    AlertDialog popupDlg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.media, container, false);

        mLayoutMedia = (RelativeLayout) v.findViewById(R.id.layout_media);
        mListMedia = (ListView) v.findViewById(R.id.list_media);
        mProgressStorage = (ProgressBar) v.findViewById(R.id.progress_storage);
        mTextStorage = (TextView) v.findViewById(R.id.text_storage);

        mListMedia.setOnItemClickListener(mMediaClickListener);
        mArrayMeida = new ArrayList<HashMap<String, Object>>();
        mAdapterMeida = new MediaAdapter(getActivity(), mArrayMeida,
                R.layout.media_item, new String[] {
                    "media_icon", "media_name", "media_date"
                }, new int[] {
                        R.id.image_media, R.id.text_media_name, R.id.text_media_time
                });
        mListMedia.setAdapter(mAdapterMeida);

        // The panel stays hidden until showMediaFragment is called.
        mLayoutMedia.setVisibility(View.GONE);
        return v;
    }

    public void showMediaFragment() {
        Log.d(TAG, "showMediaFragment");
        getMediaFiles(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + PATH_MEDIA);
        // Refreshes at once; the messages queued during the scan repeat this later on the
        // handler's thread.
        mAdapterMeida.notifyDataSetChanged();
        getStorageSpace();
        mLayoutMedia.setVisibility(View.VISIBLE);
        mLayoutMedia.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_in));
    }

    public void hideMediaFragment() {
        // The right_out animation is started and the view is then made GONE straight away.
        mLayoutMedia.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.right_out));
        mLayoutMedia.setVisibility(View.GONE);
    }

    private OnItemClickListener mMediaClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                // The plain file path is parsed with no scheme, and the row position indexes
                // straight into mArrayMeida.
                Uri uri = Uri.parse(mArrayMeida.get(pos).get("media_path").toString());
                intent.setDataAndType(uri, "video/mp4");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, e + "");
                // With no matching viewer the panel stays open; after a successful launch it is
                // hidden with no animation.
                return;
            }
            mLayoutMedia.setVisibility(View.GONE);
        }
    };

    public void showDialog(Bundle bundle) {
        mDialogType = bundle.getInt("type", 0);
        if (mDialogType == 0) {
            mDialogValue = bundle.getString("media_name");
        }
        // The dialog is shown before the custom layout is added to its window, and a new dialog is
        // made on every call.
        popupDlg = new AlertDialog.Builder(getActivity()).create();
        popupDlg.show();
        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }
        View dialogView = mLayoutInflater.inflate(R.layout.custom_dialog, null);
        popupDlg.addContentView(dialogView, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView text_dialog = (TextView) dialogView.findViewById(R.id.text_dialog);
        // Only type 0 sets the delete prompt; for other types the layout's own text stays.
        if (mDialogType == 0) {
            text_dialog.setText(getActivity().getResources().getString(R.string.dialog_delete_text));
        }
        Button btnOk = (Button) dialogView.findViewById(R.id.button_ok);
        Button btnCancel = (Button) dialogView.findViewById(R.id.button_cancel);

        if (btnOk != null) {
            btnOk.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // After a dismiss popupDlg is null, so a later click on the same button does
                    // nothing.
                    if (popupDlg != null) {
                        // Delete the file whose name matches the dialog value.
                        for (int i = 0; i < mArrayMeida.size(); i++) {
                            HashMap<String, Object> mediaFile = mArrayMeida.get(i);
                            String filePath = mediaFile.get("media_name").toString();
                            // Matches on the display name, which has ".ts" removed. Only the first
                            // entry whose file still exists is deleted, and it stays listed when the
                            // delete fails. The break stops the loop right after remove(i) shifts
                            // the later indices.
                            if (mDialogValue.equals(filePath)) {
                                String path = mArrayMeida.get(i).get("media_path").toString();
                                File file = new File(path);
                                if (file.exists() && file.isFile()) {
                                    if (file.delete()) {
                                        mArrayMeida.remove(i);
                                        mAdapterMeida.notifyDataSetChanged();
                                    }
                                    break;
                                }
                            }
                        }
                        // Runs whether or not a file was deleted.
                        popupDlg.dismiss();
                    }
                }
            });
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (popupDlg != null) {
                        popupDlg.dismiss();
                    }
                }
            });
        }
        popupDlg.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                popupDlg = null;
            }
        });
    }

    /**
     * Fills the storage label and bar from the external storage statistics, and does nothing
     * unless the storage is mounted. Values are cut down to whole GB: with 8 GB in total and 3.5
     * GB free the label reads "3GB/8GB" and the bar is 3*100/8 = 37.
     */
    private void getStorageSpace() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getAbsolutePath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            // Each product is computed as a long before division, and only the result is cast to
            // int.
            int sdcardT = (int) (blockCount * blockSize / 1024 / 1024 / 1024);
            int sdcardA = (int) (availCount * blockSize / 1024 / 1024 / 1024);
            mTextStorage.setText(sdcardA + "GB/" + sdcardT + "GB");
            // Below 1 GB in total, sdcardT is 0 and the bar is left as it was, which avoids
            // dividing by zero.
            if (sdcardT > 0) {
                mProgressStorage.setProgress(sdcardA * 100 / sdcardT);
            }
        }
    }

    /**
     * Accepts directories and names ending in ".ts"; getMediaFiles then skips the directories, so
     * only top-level .ts files are listed.
     */
    public class TSFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            if (file.isDirectory() || file.getName().endsWith(".ts")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Rebuilds mArrayMeida from the folder. The list is cleared first, so a missing or empty
     * folder leaves it empty. Subfolders are not searched.
     */
    private void getMediaFiles(String path) {
        mArrayMeida.clear();
        File parentFile = new File(path);
        if (parentFile.exists()) {
            File[] childFiles = parentFile.listFiles(new TSFileFilter());
            // listFiles returns null if the path cannot be listed, and that case is skipped here.
            if (childFiles != null && childFiles.length > 0) {
                for (File file : childFiles) {
                    if (!file.isDirectory()) {
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("media_path", file.getPath());
                        item.put("media_icon",
                                getVideoThumbnail(file.getPath(), 160, 100, MediaStore.Images.Thumbnails.MICRO_KIND));
                        String fileName = file.getName();
                        // Strip the ".ts" extension
                        item.put("media_name", fileName.substring(0, fileName.length() - 3));

                        Date date = new Date(file.lastModified());
                        // The pattern formats the modification time, for example "2020/01/31
                        // 13:05:09".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        String time = sdf.format(date);
                        item.put("media_date", time);

                        // The value is in binary megabytes: 5,242,880 bytes gives "5.00MB".
                        double fileSize = file.length() / 1024.0 / 1024.0;
                        String sizeString = String.format("%.2fMB", fileSize);
                        item.put("media_duration", sizeString);
                        mArrayMeida.add(item);
                        // One message is posted for each file added. The no-argument Handler runs
                        // them on the looper of the thread that built this fragment.
                        mUpdateUIHandler.sendEmptyMessage(MSG_UPDATE_MEDIA_LIST);
                    }
                }
            }
        }
    }

    private Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
        return null;
    }

    /**
     * Handles only MSG_UPDATE_MEDIA_LIST; any other message is ignored.
     */
    Handler mUpdateUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_MEDIA_LIST:
                    mAdapterMeida.notifyDataSetChanged();
                    break;
            }
        }
    };
}
