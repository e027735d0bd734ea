/*
 * Shows a list of promoted apps read from a text file in the cache directory, and refreshes that
 * file from the network each time the screen is created. onCreate binds any cached entries at once
 * and starts DownloadTask. The task writes a fresh copy in the background, then on the UI thread
 * reloads it through loadCache and rebinds the list. parseApp turns each line into a title,
 * subtitle, store package id and image URL. Tapping a row or its button opens that package's store
 * page.
 */
package com.calrelin.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calrelin.app.sextube.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;

public class AboutActivity extends TrackedAdActivity {

    private ListView appList;

    private AQuery query;
    /**
     * This field is replaced wholesale on each load; the adapter reads it directly for count and
     * rows, so it must be reassigned before binding or notifying.
     */
    private ArrayList<VideoItem> apps = new ArrayList<VideoItem>();
    private ProgressBar progressBar;
    private TextView aboutText;
    /**
     * Stays true when entries were cached at startup and becomes false when there were none; it
     * decides whether the empty-state text appears after a refresh yields nothing.
     */
    private Boolean firstLoad = true;

    private AppAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        query = new AQuery(this);

        appList = (ListView) findViewById(R.id.play_list);
        appList.setDivider(getResources().getDrawable(R.drawable.line));
        appList.setCacheColorHint(Color.TRANSPARENT);
        appList.setScrollingCacheEnabled(false);
        appList.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);

        Typeface fontBlack = Typeface.createFromAsset(getAssets(), "fonts/UTM_Neo_Sans_IntelBold.ttf");

        TextView title = (TextView) findViewById(R.id.id_title);
        title.setTypeface(fontBlack);

        progressBar = (ProgressBar) findViewById(R.id.loading);

        // loadCache never returns null: a missing or unreadable file gives an empty list, so only
        // the size test chooses the branch.
        apps = loadCache(new File(getCacheDir(), "hrs_about.dat").getAbsolutePath());
        if (apps != null && apps.size() != 0) {
            bindAdapter();
            // With cached entries already shown, the refresh runs without the spinner.
            new DownloadTask(false).execute(RemoteUrls.getAppListUrl());
        } else {
            new DownloadTask(true).execute(RemoteUrls.getAppListUrl());
            // Setting this after execute still takes effect first, because onPostExecute is posted
            // to the main thread and cannot run before onCreate returns.
            firstLoad = false;
        }

        aboutText = (TextView) findViewById(R.id.txt_about);
        aboutText.setTypeface(fontBlack);
    }

    private void bindAdapter() {
        // A new adapter is bound rather than notifying an old one, so the list rebuilds from the
        // replaced apps list.
        adapter = new AppAdapter();
        appList.setAdapter(adapter);
    }

    private final class DownloadTask extends AsyncTask<String, String, String> {
        private String cachePath;
        private boolean showProgress;

        public DownloadTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The path is computed on the UI thread before doInBackground runs, and it matches the
            // file name onCreate reads.
            cachePath = new File(AboutActivity.this.getCacheDir(), "hrs_about.dat").getAbsolutePath();

            if (showProgress) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected final void onProgressUpdate(String... values) {
        }

        /**
         * The given URL is tried first, and any exception falls back to a second source. Both
         * write to a temporary file that replaces the cache only once complete, and always return
         * null, so callers read the result from the file.
         */
        private String download(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;

            try {
                try {
                    // The URL is URL-decoded before use, so callers pass it in encoded form.
                    URL url = new URL(URLDecoder.decode(sUrl[0]));
                    URLConnection conection = url.openConnection();
                    conection.connect();

                    // this will be useful so that you can show a typical 0-100% progress bar
                    int fileLength = conection.getContentLength();

                    // download the file
                    input = new BufferedInputStream(url.openStream(), 8192);
                    // A transfer that stops midway leaves the existing cache as it was.
                    output = new FileOutputStream(cachePath + ".tmp");

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        publishProgress("" + (int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }

                    // close stream
                    output.flush();
                    output.close();
                    input.close();
                    // If the rename fails, the previous cache file stays, and onPostExecute reads
                    // that instead.
                    new File(cachePath + ".tmp").renameTo(new File(cachePath));
                    // Returning here skips the second source; it is reached only when the first
                    // transfer throws.
                    return null;
                } catch (Exception e) {
                    // fall through to the second source
                }

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                return null;
            }


            try {
                // An analytics event records that the second source was used; a failure to send it
                // does not stop the download.
                tracker.sendEvent("download_action", "download_about_url2", "download_about_url2", 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                String base64Url = "aHR0cCUzQSUyRiUyRmRsLnh4eC5jb20lMkZ1JTJGMjA2NDg3NTA3JTJGYXBwX2xpc3QudHh0";
                // The second address is assembled at runtime: one encoded string is decoded, a
                // placeholder segment is replaced by another decoded piece, and the result is
                // URL-decoded.
                String url1 = RemoteUrls.decodeBase64(base64Url);

                String url2 = url1.replace("xxx", RemoteUrls.decodeBase64("ZHJvcGJveHVzZXJjb250ZW50"));

                URL url = new URL(URLDecoder.decode(url2));

                URLConnection conection = url.openConnection();
                conection.connect();

                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = conection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);
                // This uses the same temp-then-rename scheme as the first source, so a failure
                // here also leaves the existing cache untouched.
                output = new FileOutputStream(cachePath + ".tmp");

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

                // close stream
                output.flush();
                output.close();
                input.close();
                new File(cachePath + ".tmp").renameTo(new File(cachePath));

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }


            return null;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            return download(sUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is hidden even when it was never shown; hiding it twice has no effect.
            progressBar.setVisibility(View.GONE);
            // Whether or not the download succeeded, the list is rebuilt from whatever the cache
            // file now holds.
            apps = loadCache(cachePath);

            if (apps != null && apps.size() > 0) {
                aboutText.setVisibility(View.GONE);
                bindAdapter();
            } else {
                // When the file yields nothing, apps is now an empty list, so notifying the
                // existing adapter clears the rows; the text appears only when nothing was cached
                // at startup.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (!firstLoad) {
                    aboutText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static final class ViewHolder {
        TextView titleView;
        TextView subTitleView;
        Button button;
        ImageView imageView;
    }

    private final class AppAdapter extends BaseAdapter {

        public AppAdapter() {

        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            try {
                if (convertView != null) {
                    // A recycled row already carries the holder that was set when it was first
                    // inflated.
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_app, null);

                    holder = new ViewHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);
                    holder.subTitleView = (TextView) convertView.findViewById(R.id.sub_title);
                    holder.button = (Button) convertView.findViewById(R.id.btn_next);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.img);
                    convertView.setTag(holder);
                }

                // The position indexes the current apps list, which getCount also uses, so the two
                // stay consistent after a reload.
                final VideoItem item = apps.get(position);
                // The shared AQuery is pointed at this row before loading the image, and the field
                // keeps the returned instance.
                query = query.recycle(convertView);

                // Both flags enable caching: in memory and on file.
                query.id(holder.imageView).image(item.imageUrl, true, true);
                Log.e("url", item.imageUrl);

                holder.titleView.setText(item.title);
                holder.subTitleView.setText(item.subtitle);

                // Listeners are replaced on every bind so they capture this row's item; the button
                // and the whole row do the same thing.
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            tracker.sendEvent("ui_action", "go_play_click", "go_play_click", 1L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            try {
                                // item.category holds the package id; when no app handles the
                                // market scheme, ActivityNotFoundException switches to the web
                                // store address.
                                Intent gotoMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item.category));
                                AboutActivity.this.startActivity(gotoMarket);
                            } catch (ActivityNotFoundException anfe) {
                                Intent gotoMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + item.category));
                                AboutActivity.this.startActivity(gotoMarket);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            tracker.sendEvent("ui_action", "go_play_click", "go_play_click", 1L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            try {
                                Intent gotoMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item.category));
                                AboutActivity.this.startActivity(gotoMarket);
                            } catch (ActivityNotFoundException anfe) {
                                Intent gotoMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + item.category));
                                AboutActivity.this.startActivity(gotoMarket);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                // On any exception the row is returned as it stands, which may still show a
                // previous item's content, or null if inflation failed.
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null and getItemId returns 0; nothing shown here relies on either.
            return null;
        }

        @Override
        public long getItemId(int id) {
            return 0L;
        }
    }

    /**
     * Reads the file line by line and keeps only the lines parseApp accepts. A missing file
     * returns an empty list, and a read error returns whatever was read so far.
     */
    private static ArrayList<VideoItem> loadCache(String cachePath) {
        ArrayList<VideoItem> apps = new ArrayList<VideoItem>();
        try {
            File cacheFile = new File(cachePath);
            FileReader input = new FileReader(cacheFile);
            BufferedReader bufRead = new BufferedReader(input);

            String line;
            while ((line = bufRead.readLine()) != null) {
                try {
                    VideoItem item = parseApp(line);
                    if (item != null) {
                        apps.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bufRead.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return apps;
    }

    private static VideoItem parseApp(String line) {

        VideoItem item = null;
        try {
            line = URLDecoder.decode(line);

            item = new VideoItem();
            String[] values = line.split("\\|", 4);
            item.title = values[0];
            item.subtitle = values[1];
            item.category = values[2];
            item.imageUrl = values[3];

        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }

        return item;
    }
}
