/*
 * Keeps measurement rows in a file and shows them in a list, for subclasses that supply the file
 * name and mail subject. onCreate picks the file and loads its rows into the adapter. appendRow
 * writes a row to the file and only then to the adapter, so the file and the list stay in step.
 * sendRows rereads the file for the mail text, and clearRows deletes the file and empties the
 * list. Subclasses must call super.onCreate before appendRow, since mFile and mAdapter are set
 * there.
 */
package com.velnenor.sonymap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnenor.debug.Debug;

import io.incubation.smartoffice.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the screens that collect measurements at a map position, as {@link MapWifiActivity}
 * does for Wi-Fi: each measurement is one row appended to a file in the app's external files
 * directory, the rows are listed, and from the menu they can be mailed or deleted.
 */
public abstract class MeasurementListActivity extends AppCompatActivity {

    /**
     * Ids for the two items added in onCreateOptionsMenu and matched in onOptionsItemSelected next
     * to android.R.id.home.
     */
    private static final int MENU_ITEM_SEND = 0;
    private static final int MENU_ITEM_CLEAR = 1;

    private File mFile;
    private ArrayAdapter<String> mAdapter;

    /**
     * @return the name of the file that keeps the rows
     */
    protected abstract String getFileName();

    /**
     * @return the subject of the mail that sends the rows
     */
    protected abstract int getSubjectResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_wifi);
        File dir = getExternalFilesDir(null);
        // Falls back to internal storage when getExternalFilesDir returns null, which happens when
        // external storage isn't available.
        mFile = new File(dir != null ? dir : getFilesDir(), getFileName());
        // Copies the rows into an ArrayList because readRows may return the fixed-size list from
        // Arrays.asList, on which the adapter's add and clear would throw.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new ArrayList<String>(readRows()));
        ((ListView) findViewById(R.id.list)).setAdapter(mAdapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Appends one row to the file and to the list.
     */
    protected void appendRow(String row) {
        FileOutputStream out = null;
        try {
            // The true argument opens the file in append mode, so each call adds one line after
            // the existing ones; a missing file is created.
            out = new FileOutputStream(mFile, true);
            out.write((row + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), e);
            }
            // After a failed write the row is not added to the list either, so the list shows only
            // rows that reached the file.
            return;
        } finally {
            closeQuietly(out);
        }
        mAdapter.add(row);
    }

    private List<String> readRows() {
        if (!mFile.exists()) {
            return new ArrayList<String>();
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(mFile);
            // Reads the whole file into a buffer of its length; the loop repeats because one read
            // may return fewer bytes than asked for.
            byte[] data = new byte[(int) mFile.length()];
            int read = 0;
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
            // trim drops the final newline. The empty check matters because splitting an empty
            // string gives one empty row. For the text a, newline, b, newline, the rows are a and
            // b.
            String text = new String(data, "UTF-8").trim();
            return text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split("\n"));
        } catch (IOException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), e);
            }
            // A read error shows up as an empty list and is logged only in debug builds.
            return new ArrayList<String>();
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Accepts null so that the finally blocks can call it when opening the stream failed.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /**
     * Opens the mail chooser with all rows as the mail's text.
     */
    protected void sendRows() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // The recipient comes from a string resource; the text is read fresh from the file, not
        // from the list.
        i.putExtra(Intent.EXTRA_EMAIL,
                new String[]{getString(R.string.sonymap_collect_network_email_address)});
        i.putExtra(Intent.EXTRA_SUBJECT, getString(getSubjectResId()));
        i.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", readRows()));
        // The chooser lets the user pick the mail app and is titled with the same subject.
        startActivity(Intent.createChooser(i, getString(getSubjectResId())));
    }

    private void clearRows() {
        // The list is cleared even when deletion fails, which is only logged in debug builds. The
        // next appendRow creates the file again.
        if (!mFile.delete() && Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), mFile.getAbsolutePath() + " couldn't be deleted");
        }
        mAdapter.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_SEND, 0, getString(R.string.sonymap_collect_network_send_result))
                .setIcon(android.R.drawable.ic_menu_send);
        menu.add(0, MENU_ITEM_CLEAR, 0, getString(R.string.sonymap_collect_network_delete_result))
                .setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_SEND:
                sendRows();
                return true;
            case MENU_ITEM_CLEAR:
                // Rows are deleted only after the user confirms; the negative button just closes
                // the dialog.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.sonymap_collect_network_delete_all_question)
                        .setPositiveButton(R.string.sonymap_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearRows();
                            }
                        })
                        .setNegativeButton(R.string.sonymap_no, null)
                        .show();
                return true;
            // Up in the action bar closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
