/*
 * Screen that lists the files in a folder under the path from FileUtils.getSaveExcelPath, newest
 * first, and lets the user select them to share or delete. scanFile builds the shared listData of
 * FileInfo entries and a new FileAdapter over it. The click handlers flip select flags in that
 * same list and then ask the adapter to redraw. An edit toggle switches between two modes. In
 * normal mode a row click keeps at most one file selected and the share button shows. In edit mode
 * rows toggle independently and the delete and select-all controls show.
 */
package com.example.newbms.queryHistory;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.example.newbms.R;
import com.example.newbms.others.FileUtils;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileListActivity extends AppCompatActivity {

    private ListView mListView;
    private FileAdapter adapter;
    private List<FileInfo> listData;
    /**
     * False means normal mode. Only the edit button flips it, and the row click handler reads it.
     */
    private boolean isEdit = false;
    private TextView editTv;
    private TextView delTv, shareTv;
    private LinearLayout allLayout;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_list);
        loadingDialog = new LoadingDialog(this);
        // initView must run before scanFile, because scanFile sets the click listener and adapter
        // on mListView, which initView looks up.
        initView();
        scanFile();
    }

    private void initView() {
        mListView = findViewById(R.id.file_listView);
        editTv = findViewById(R.id.edit_file);
        allLayout = findViewById(R.id.file_all_content);

        editTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering edit mode swaps the share button for delete and select-all. Leaving it
                // also clears every select flag through resetList, so no selection carries into
                // normal mode.
                isEdit = !isEdit;
                if (isEdit) {
                    delTv.setVisibility(View.VISIBLE);
                    allLayout.setVisibility(View.VISIBLE);
                    shareTv.setVisibility(View.GONE);
                    editTv.setText(R.string.file_complite);
                } else {
                    delTv.setVisibility(View.GONE);
                    allLayout.setVisibility(View.GONE);
                    shareTv.setVisibility(View.VISIBLE);
                    editTv.setText(R.string.file_edit);
                    resetList();
                }
            }
        });

        findViewById(R.id.file_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CheckBox checkBox = findViewById(R.id.all_chk);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sets every file to the new checked state. CompoundButton fires this only when
                // the state actually changes.
                for (int i = 0; i < listData.size(); i++) {
                    FileInfo info = listData.get(i);
                    info.select = isChecked;
                }
                adapter.setData(listData);
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.all_ck_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the label flips the box, which runs the listener above.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        shareTv = findViewById(R.id.share_file_list);
        shareTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile();
            }
        });

        delTv = findViewById(R.id.delete_file);
        delTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selected paths are gathered first and deleted afterwards. listData itself is not
                // edited, since scanFile then rebuilds it from what remains on disk with every
                // flag false.
                List<String> selectList = new ArrayList<>();
                for (int i = 0; i < listData.size(); i++) {
                    FileInfo info = listData.get(i);
                    if (info.select) {
                        selectList.add(info.path);
                    }
                }
                // Nothing happens when no file is selected.
                if (selectList.size() > 0) {
                    loadingDialog = new LoadingDialog(FileListActivity.this);
                    loadingDialog.show();
                    for (int i = 0; i < selectList.size(); i++) {
                        deleteSelectFile(selectList.get(i));
                    }
                    loadingDialog.close();
                    scanFile();
                }
            }
        });

    }

    /**
     * Deletes only a regular file; a directory or missing path returns false. The delete loop
     * ignores the result, so a file that fails to delete reappears after the rescan.
     */
    private boolean deleteSelectFile(String filePath) {
        File file = new File(filePath);
        boolean isDelete = false;
        if (file.isFile() && file.exists()) {
            isDelete = file.delete();
        }
        return isDelete;
    }

    private void shareFile() {
        // Nothing to share from an empty or unset list.
        if (listData == null || listData.size() == 0) {
            return;
        }

        // Replaces the process-wide StrictMode VM policy with one built from a fresh builder.
        StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(vmBuilder.build());
        vmBuilder.detectFileUriExposure();
        Uri uri = null;
        // Each selected entry overwrites uri, so only the last selected file in list order is
        // sent. In normal mode, where the share button shows, at most one file is selected.
        for (int i = 0; i < listData.size(); i++) {
            FileInfo info = listData.get(i);
            if (info.select) {
                // FileProvider needs this authority to match a provider declared for the app. It
                // throws IllegalArgumentException if the file lies outside that provider's
                // configured paths.
                uri = FileProvider.getUriForFile(FileListActivity.this, "com.example.newbms.fileProvider", new File(info.path));
            }
        }
        // No selection means no share sheet.
        if (uri == null) {
            return;
        }
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("*/*");//此处可发送多种文件
            // The chooser asks the user to pick the receiving app. If starting it throws, a toast
            // is shown instead.
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.send_to)));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_file_err), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Rebuilds listData from the folder and sets a new adapter on it. If the folder does not
     * exist, listData ends up empty and the list shows no rows.
     */
    private void scanFile() {
        // listData is replaced by a new list on every scan, so any earlier select flags are
        // dropped.
        String path = FileUtils.getSaveExcelPath(getApplicationContext());
        File dir = new File(path, HistoryQueryActivity.FILE_FOLDER);
        listData = new ArrayList<FileInfo>();
        if (dir.isDirectory()) {
            File[] subs = dir.listFiles();
            for (int i = 0; i < subs.length; i++) {
                File file = subs[i];
                FileInfo info = new FileInfo();
                info.name = file.getName();
                // Dates use the device's default time zone and locale.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date = format.format(new Date(file.lastModified()));
                info.date = date;
                // The size text comes from FileUtils.FormatFileSize applied to the byte length.
                info.size = FileUtils.FormatFileSize(file.length());
                info.path = file.getAbsolutePath();
                info.lastModified = file.lastModified();
                info.select = false;
                listData.add(info);
            }
            // newest first
            Collections.sort(listData, new Comparator<FileInfo>() {
                @Override
                public int compare(FileInfo infoA, FileInfo infoB) {
                    // The arguments are swapped to sort in descending order. With A modified at
                    // 1000 and B at 2000, Long.compare(2000, 1000) is positive, so A sorts after
                    // B. Long.compare also avoids the overflow a subtraction of two longs could
                    // hit.
                    return Long.compare(infoB.lastModified, infoA.lastModified);
                }
            });
            // The listener is attached only when the folder exists. It reads the listData field at
            // click time, so it follows each later rescan.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Edit mode toggles just the clicked row and leaves the others as they are.
                    if (isEdit) {
                        for (int i = 0; i < listData.size(); i++) {
                            FileInfo info = listData.get(i);
                            if (position == i) {
                                info.select = !info.select;
                            }
                        }
                    } else {
                        // Normal mode keeps a single selection: the clicked row toggles and every
                        // other row is cleared. Clicking an already selected row therefore leaves
                        // nothing selected.
                        for (int i = 0; i < listData.size(); i++) {
                            FileInfo info = listData.get(i);
                            if (position == i) {
                                info.select = !info.select;
                            } else {
                                info.select = false;
                            }
                        }
                    }
                    adapter.setData(listData);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        // A fresh adapter is built on every scan rather than reusing the old one through setData.
        adapter = new FileAdapter(this, listData);
        mListView.setAdapter(adapter);
    }

    /**
     * Clears every selection flag and redraws. The edit button calls this when leaving edit mode.
     */
    private void resetList() {
        for (int i = 0; i < listData.size(); i++) {
            FileInfo info = listData.get(i);
            info.select = false;
        }
        adapter.setData(listData);
        adapter.notifyDataSetChanged();
    }

}
