/*
 * Lists the requests recently made to the cloud server and shows the details of any one of them on
 * tap. onCreate asks ConnectivityTracker for the recent RequestEntry list, reverses it and hands
 * it to RecentRequestsAdapter, which draws each row with its time, description, tag, elapsed
 * milliseconds, outcome and a status colour. A click looks the entry up in the same adapter by
 * position and opens DetailsDialogFragment. That fragment copies the description and a flattened
 * exception chain into its argument Bundle, so the dialog can be rebuilt from arguments alone.
 */
package com.velnenor.sonymap.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.RequestEntry;
import com.velnenor.sonymap.connectivity.ConnectivityTracker;

import io.incubation.smartoffice.R;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * This {@link Activity} class shows recent requests to cloud server
 * contains the following
 * request time / request description / exception, elapsed time
 */
public class RecentRequestsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept so onItemClick can map a clicked position back to the same RequestEntry that getView
     * drew there.
     */
    private RecentRequestsAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_requests);

        ListView listView = (ListView) findViewById(R.id.list);

        ApplicationContext applicationContext = new ApplicationContext(this);
        ConnectivityTracker connectivityTracker = ConnectivityTracker.getInstance(applicationContext);
        List<RequestEntry> requests = connectivityTracker.getRecent();
        // Reverses the list in place, so rows appear in the opposite order to the one the tracker
        // returned.
        Collections.reverse(requests);

        mAdapter = new RecentRequestsAdapter(requests);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RequestEntry entry = (RequestEntry) mAdapter.getItem(position);

        DetailsDialogFragment dialog = DetailsDialogFragment.newInstance(entry);
        dialog.show(getSupportFragmentManager(), null);
    }

    public static class DetailsDialogFragment extends DialogFragment {

        /**
         * Stores only strings, not the RequestEntry or Throwable, so the fragment can be recreated
         * from its arguments after a configuration change.
         */
        public static DetailsDialogFragment newInstance(RequestEntry entry) {
            Bundle args = new Bundle();
            args.putString("description", entry.getDescription());
            args.putString("exception", exceptionMessage("exception=", entry.getException()));

            DetailsDialogFragment fragment = new DetailsDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Walks the cause chain recursively, adding one line per Throwable. For an IOException
         * caused by a SocketTimeoutException this gives "\nexception=java.io.IOException: ..."
         * followed by "\ncause=java.net.SocketTimeoutException: ...". A null exception gives an
         * empty string, so requests that did not fail add nothing after the description.
         */
        private static String exceptionMessage(String prefix, Throwable exception) {
            if (exception == null) {
                return "";
            } else {
                return "\n" + prefix + exception.toString() + exceptionMessage("cause=", exception.getCause());
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle("Details");
            // The exception text already begins with its own newline, so it is appended directly
            // after the description.
            builder.setMessage("description=" + args.getString("description") + args.getString("exception"));
            builder.setPositiveButton(R.string.sonymap_ok, null);

            return builder.create();
        }
    }

    public static class RecentRequestsAdapter extends BaseAdapter {

        private final List<RequestEntry> mRequests;

        public RecentRequestsAdapter(List<RequestEntry> requests) {
            this.mRequests = requests;
        }

        @Override
        public int getCount() {
            return mRequests.size();
        }

        @Override
        public Object getItem(int position) {
            return mRequests.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because the list has no other stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Inflates a row only when the ListView has no recycled view to pass in; otherwise
            // every field of the reused row is overwritten below.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.recent_requests_item, parent, false);
            }

            RequestEntry requestEntry = mRequests.get(position);

            DateTime dateTime = new DateTime(requestEntry.getRequestTime());
            String date = ISODateTimeFormat.hourMinuteSecond().print(dateTime);

            Exception exception = requestEntry.getException();
            // A successful request shows its HTTP status code, such as "404", in the exception
            // column; a failed one shows the short class name of its exception.
            String exceptionName = exception == null
                    ? Integer.toString(requestEntry.getHttpStatusCode())
                    : exception.getClass().getSimpleName();

            ((TextView) view.findViewById(R.id.url)).setText(requestEntry.getDescription());
            ((TextView) view.findViewById(R.id.tag)).setText(requestEntry.getTag());
            ((TextView) view.findViewById(R.id.elapsed)).setText(requestEntry.getElapsedTime() + " ms");
            ((TextView) view.findViewById(R.id.date)).setText(date);
            ((TextView) view.findViewById(R.id.exception)).setText(exceptionName);

            view.findViewById(R.id.health_indicator)
                .setBackgroundColor(statusColor(requestEntry));
            return view;
        }

        /**
         * The indicator is red when the request threw, yellow when it took more than 2000 ms, and
         * transparent otherwise. Because the exception check comes first, a slow failed request is
         * still red.
         */
        private int statusColor(RequestEntry requestEntry) {
            //I expect these colors don't conflict with the background color.
            if (requestEntry.getException() != null) {
                return 0xFFC23700; //red, #C23700
            } else if (requestEntry.getElapsedTime() > 2000) {
                return 0xFFFFCB00; //yellow, #FFCB00
            } else {
                return 0x00000000; //transparent
            }
        }
    }
}
