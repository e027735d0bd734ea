/*
 * Shows a list of videos read from a cached text file and keeps that file current by downloading
 * it in the background. On create, the activity parses the cached file; if nothing parses, it
 * downloads with the progress wheel visible, otherwise it shows the cached list at once and
 * refreshes quietly. DownloadTask writes to a temporary file, renames it over the cache file, then
 * reloads the shared videos field and rebuilds VideoAdapter. Tapping a row opens its link either
 * in a YouTube player, when the link contains "?v=", or in WebPlayerActivity; thumbnail and
 * play-button taps also arm an ad shown from onResume.
 */
package com.calrelin.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.calrelin.app.sextube.R;
import com.keyes.youtube.OpenYouTubePlayerActivity;
import com.startapp.android.publish.StartAppAd;
import com.todddavies.components.progressbar.ProgressWheel;
import com.braratra.WebPlayerActivity;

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
import java.util.regex.Pattern;

public class PlayListActivity extends BaseActivity {

	/**
	 * Name of the file in the cache directory that holds one URL-encoded video entry per line.
	 */
	private static final String VIDEO_DATA_FILE = "hrs.dat";
	/**
	 * VideoAdapter reads this field on every call, so reassigning it here or in onPostExecute
	 * changes what the list shows once it redraws.
	 */
	private ArrayList<VideoItem> videos = new ArrayList<VideoItem>(); 
	private ListView playList;
	private Button refreshButton;
	private Button infoButton;
	private Animation refreshAnimation;
	private VideoAdapter adapter;
	/**
	 * Set to true by the thumbnail and play-button taps and never cleared, so from then on every
	 * onResume creates, loads and shows an ad.
	 */
	private boolean showAdOnResume = false;
	
	/**
	 * Set back to null after each show so that the next onResume creates and loads a fresh ad.
	 */
	private StartAppAd startAppAd = null;
	private ProgressWheel progressWheel;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the views inflated below pick it up.
		setTheme(R.style.DefaultDarkTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlist);
		playList = (ListView) findViewById(R.id.play_list);
		playList.setDivider(getResources().getDrawable(R.drawable.line));
		playList.setCacheColorHint(Color.TRANSPARENT);
		playList.setScrollingCacheEnabled(false);
		playList.setPersistentDrawingCache(ViewGroup.PERSISTENT_NO_CACHE);
		
		
		Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/UTM_Neo_Sans_IntelBold.ttf");
		TextView idTitleView = (TextView) findViewById(R.id.id_title);
		idTitleView.setTypeface(face);
		
		progressWheel =(ProgressWheel) findViewById(R.id.progressBarTwo);
        // Six green pixels and two white ones form an 8x1 strip; the repeating shader tiles it, so
        // the wheel's rim is painted in green and white bands.
        final int[] colors = { 0xff2e9121, 0xff2e9121, 0xff2e9121, 0xff2e9121, 0xff2e9121, 0xff2e9121, 0xffffffff, 0xffffffff };
        Bitmap rimStrip = Bitmap.createBitmap(colors, 8, 1, Bitmap.Config.ARGB_8888);
        BitmapShader rimShader = new BitmapShader(rimStrip, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        progressWheel.setRimShader(rimShader);
        
        progressWheel.a();

		refreshButton = (Button) findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// refreshAnimation is assigned later in onCreate, but clicks only arrive after
				// onCreate returns, so it is set by then; onPostExecute clears it.
				refreshButton.startAnimation(refreshAnimation);
				// false keeps the progress wheel hidden, and onPostExecute stops the button's spin
				// in that case.
				DownloadTask t = new DownloadTask(false);
				t.execute(RemoteUrls.getVideoUrl());
				try
				{
					// A failure to send the tracking event is only logged, so it cannot undo the
					// refresh that has already started.
					tracker.sendEvent("ui_action", "refresh_click", "refresh_click", 1l);
				}
				catch(Exception ex){ex.printStackTrace();}
			}
		});

		// Repeating without end keeps the button spinning until the download task finishes.
		refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		refreshAnimation.setRepeatCount(Animation.INFINITE);
		
		infoButton = (Button) findViewById(R.id.btn_info);
		infoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent i = new Intent(PlayListActivity.this, AboutActivity.class);
				startActivity(i);
				try
				{
					tracker.sendEvent("ui_action", "info_click", "info_click", 1l);
				}
				catch(Exception ex){ex.printStackTrace();}
			}
		});
				
		// loadVideos returns an empty list, not null, when the file is missing, so the size check
		// decides which path runs.
		videos = loadVideos(new File(getCacheDir(), VIDEO_DATA_FILE).getAbsolutePath());
		if(videos == null || videos.size() == 0)
		{
			// Nothing usable is cached, as on first run, so the download shows the progress wheel.
			DownloadTask t = new DownloadTask(true);
			t.execute(RemoteUrls.getVideoUrl());
		}
		else
		{
			// The cached list is shown immediately, and the download then replaces it quietly.
			initAdapter();
			DownloadTask t = new DownloadTask(false);
			t.execute(RemoteUrls.getVideoUrl());
		}
	}

	/**
	 * Returns the text after the first "?v=" and before any second one; for example
	 * "watch?v=abc123" gives "abc123", and "watch?v=abc&t=5" gives "abc&t=5". A link without "?v="
	 * splits into one part, parts[1] throws, and the empty string is returned; a null link is
	 * caught the same way.
	 */
	private static String extractVideoId(String link)
	{
		String videoId = "";
		try
		{
			String[] parts = link.split(Pattern.quote("?v="));
			videoId = parts[1];
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return videoId;
	}
	/**
	 * Builds a new adapter over the current videos field and attaches it to the list.
	 */
	private void initAdapter() {
		adapter = new VideoAdapter();
		playList.setAdapter(adapter);
	}

	/**
	 * Entries that fail to parse are dropped one line at a time. A missing file or a read error
	 * ends the loop and returns whatever was parsed so far, possibly nothing, never null.
	 */
	private static ArrayList<VideoItem> loadVideos(String pathString)
	{
		ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
		try {
		    BufferedReader reader = new BufferedReader(new FileReader(new File(pathString)));
		    
		    
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		    	try
		    	{
		    		VideoItem video = parseVideoLine(line);
		    		if(video != null)
		    			videos.add(video);
		    	}
		    	catch(Exception ex)
		    	{
		    		ex.printStackTrace();
		    	}
		    }	
		    reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return videos;
	}
	
	@SuppressWarnings("deprecation")
	private static VideoItem parseVideoLine(String encodedLine)
	{
		VideoItem video = null;
		try
		{
			String line =  URLDecoder.decode(encodedLine);
			
			video = new VideoItem();

			String[] fields = line.split("\\|",5);
			video.title = fields[0];
			video.subtitle = fields[1];
			video.category = fields[2];
			video.thumbnailUrl = fields[3];
			video.imageUrl = fields[4];
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			video = null;
		}
		return video;
	}
	
	@Override
	public void onResume()  {
		super.onResume();
		
		// An ad is created and loaded whenever none is pending, so one is ready for the next video
		// tap.
		if(startAppAd == null)
		{
			startAppAd = new StartAppAd(PlayListActivity.this);
			startAppAd.load();
		}
		// Shown only once a tap has set the flag; dropping the reference makes the check above
		// load a new ad on the following resume.
		if(showAdOnResume)
		{
			if(startAppAd != null)
			{
				startAppAd.show();
				startAppAd = null;
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
/**
 * Downloads the video list into the cache file and then refreshes the list; a new instance is
 * needed per run, since an AsyncTask executes only once.
 */
private final class DownloadTask extends AsyncTask<String, String, String> {

		/**
		 * Assigned in onPreExecute and read by both doInBackground and onPostExecute.
		 */
		String filePath;
		boolean showProgress;
		public DownloadTask(boolean show)
		{
			showProgress = show;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The cache path is resolved here on the UI thread, before doInBackground runs. Every
			// download attempt writes a temporary file that replaces this one once complete.
			filePath = new File(getCacheDir(), VIDEO_DATA_FILE).getAbsolutePath();
			if(showProgress)
				progressWheel.setVisibility(View.VISIBLE);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... sUrl) {
			try {
				try
				{
				URL url = new URL(URLDecoder.decode(sUrl[0]));
				// openStream below opens its own connection; this one is used only to read the
				// content length, which is -1 when the server does not send it.
				URLConnection connection =  url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100% progress bar
				int fileLength = connection.getContentLength();
	
				// download the file
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				
				OutputStream output = new FileOutputStream(filePath + ".tmp");
	
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// total is a long, so total*100 cannot overflow; for example 512000 of 1024000
					// bytes publishes "50". No percentage is published when the length is unknown.
					total += count;
					// publishing the progress....
					if(fileLength > 0)
						publishProgress(""+(int)(total*100/fileLength));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				// Renaming only after the whole body is written means a partial download never
				// replaces a good cache file.
				new File(filePath + ".tmp").renameTo(new File(filePath));
				}
				catch(Exception ex)
				{
					try
					{
						// Records that the primary source failed before falling back.
						tracker.sendEvent("download_action", "download_url2", "download_url2", 1l);
					}
					catch(Exception innerEx){}
					
					try
					{
					// The fallback URL is built by putting one decoded string in place of the
					// "xxx" placeholder in another decoded string, then URL-decoding the result.
					URL url = new URL(URLDecoder.decode(RemoteUrls.decodeBase64("aHR0cCUzQSUyRiUyRmRsLnh4eC5jb20lMkZ1JTJGMjI1MjI3Mzc3JTJGc2V4X3ZpZGVvLnR4dA==").replace("xxx", RemoteUrls.decodeBase64("ZHJvcGJveHVzZXJjb250ZW50"))));
					URLConnection connection =  url.openConnection();
					connection.connect();
					// this will be useful so that you can show a typical 0-100% progress bar
					int fileLength = connection.getContentLength();

					// download the file
					InputStream input = new BufferedInputStream(url.openStream(), 8192);
					
					OutputStream output = new FileOutputStream(filePath + ".tmp");

					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....
						if(fileLength > 0)
							publishProgress(""+(int)(total*100/fileLength));
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();
					new File(filePath + ".tmp").renameTo(new File(filePath));
					}
					catch(Exception secondEx)
					{
						try
						{
							// Last attempt; if it throws too, the outer catch only logs the error
							// and the list is reloaded from the old file.
							tracker.sendEvent("download_action", "download_url3", "download_url3", 1l);
						}
						catch(Exception innerEx){}
						
						URL url = new URL(URLDecoder.decode(RemoteUrls.decodeBase64("aHR0cCUzQSUyRiUyRmRsLnh4eC5jb20lMkZ1JTJGMjA2NDg3NTA3JTJGc2V4X3ZpZGVvLnR4dA==").replace("xxx", RemoteUrls.decodeBase64("ZHJvcGJveHVzZXJjb250ZW50"))));
						URLConnection connection =  url.openConnection();
						connection.connect();
						// this will be useful so that you can show a typical 0-100% progress bar
						int fileLength = connection.getContentLength();

						// download the file
						InputStream input = new BufferedInputStream(url.openStream(), 8192);
						
						OutputStream output = new FileOutputStream(filePath + ".tmp");

						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = input.read(data)) != -1) {
							total += count;
							// publishing the progress....
							if(fileLength > 0)
								publishProgress(""+(int)(total*100/fileLength));
							output.write(data, 0, count);
						}
						output.flush();
						output.close();
						input.close();
						new File(filePath + ".tmp").renameTo(new File(filePath));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// onPostExecute ignores this value and reads the file itself.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// The string is the percentage, from 0 to 100, published by doInBackground.
			progressWheel.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			// The wheel is reset and hidden even when it was never shown, which does no harm.
			progressWheel.setProgress(0);
			progressWheel.setVisibility(View.GONE);
			if(!showProgress)
			 refreshButton.setAnimation(null);
			// The list is reloaded from whatever the file now holds. The adapter is rebuilt only
			// when at least one entry parsed; otherwise a shown adapter is told the list changed.
			videos = loadVideos(filePath);
			if(videos != null && videos.size() > 0)
				initAdapter();
			else if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Binds each entry of the videos field to a row layout; rows are addressed by position only,
	 * so getItem and getItemId return placeholders.
	 */
	private final class VideoAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// Reads the field live, so a reassigned list is picked up on the next layout pass.
			return videos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		 @SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView,  ViewGroup parent)
		 {
			 ViewHolder holder = null;
			 try
			 {
				// A recycled row already carries its ViewHolder in its tag, which saves the
				// findViewById lookups.
				if (convertView != null)
					holder = (ViewHolder) convertView.getTag();
				else {
					LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflator.inflate(R.layout.item_play_list, null);
					holder = new ViewHolder();
					holder.thumbnail = (ImageView) convertView.findViewById(R.id.img);
					holder.titleView = (TextView) convertView.findViewById(R.id.title);
					holder.subTitleView = (TextView) convertView.findViewById(R.id.sub_title);
					holder.playButton = (Button) convertView.findViewById(R.id.btn_next);
					convertView.setTag(holder);
				}
				
				// Final so that the listeners below capture this position's entry; they are set
				// again on every bind, so a recycled row never keeps the previous entry's
				// handlers.
				final VideoItem item = videos.get(position);
				
				holder.titleView.setText(item.title);
				// thumbnailUrl holds the link that gets played, as in the player's playlist.
				holder.subTitleView.setText(item.subtitle);
				
				// For example, the category "Music" gives the label "Music | Play Video".
				holder.playButton.setText(item.category+" | Play Video");
				AQuery aq = new AQuery(convertView);
				
				// Loads the image asynchronously through AQuery with memory and file caching
				// enabled and a target width of 100.
				aq.id(holder.thumbnail).image(item.imageUrl, true, true, 100, AQuery.INVISIBLE );
				
				holder.thumbnail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						try
						{
							// Links containing "?v=" are treated as YouTube videos and opened by
							// ID; any other link is handed to WebPlayerActivity under the "url"
							// extra.
							if( item.thumbnailUrl.contains("?v=") )
							{
								String videoId = extractVideoId(item.thumbnailUrl);
								String videoIntentUrl = "ytv://"+videoId;
								// extractVideoId returns "" rather than null on failure, so the
								// trim check is what stops a bad link.
								if(videoId == null || videoId.trim().equals("") )
									return;
								
								boolean haveYoutube =  PackageUtils.isAppInstalled(PlayListActivity.this, "com.google.android.youtube");
								if(!haveYoutube)
								{
									Intent i = new Intent(null, Uri.parse(videoIntentUrl), PlayListActivity.this, OpenYouTubePlayerActivity.class);
									startActivity(i);
									showAdOnResume = true;
								}
								else
								{
									com.appflood.a_2.a(PlayListActivity.this);
									if(startAppAd != null)
									{
										startAppAd.show();
										startAppAd = null;
									}
									Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://"+videoId));
					                ii.putExtra("force_fullscreen",true);
					                startActivity(ii);
					                showAdOnResume = true;
								}
								
							}
							else
							{
								Intent i = new Intent(PlayListActivity.this, WebPlayerActivity.class);
								i.putExtra("url", item.thumbnailUrl);
								startActivity(i);
							}
							try
							{
								tracker.sendEvent("ui_action", "vew_strory_click", "vew_strory_click", 1l);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
				
				 // Same behaviour as the thumbnail tap, applied to the play button.
				 holder.playButton.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View view)
						{
							try
							{
								if( item.thumbnailUrl.contains("?v=") )
								{
									String videoId = extractVideoId(item.thumbnailUrl);
									String videoIntentUrl = "ytv://"+videoId;
									if(videoId == null || videoId.trim().equals("") )
										return;
									
									boolean haveYoutube =  PackageUtils.isAppInstalled(PlayListActivity.this, "com.google.android.youtube");
									if(!haveYoutube)
									{
										Intent i = new Intent(null, Uri.parse(videoIntentUrl), PlayListActivity.this, OpenYouTubePlayerActivity.class);
										startActivity(i);
										showAdOnResume = true;
									}
									else
									{
										com.appflood.a_2.a(PlayListActivity.this);
										if(startAppAd != null)
										{
											startAppAd.show();
											startAppAd = null;
										}
										Intent ii = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://"+videoId));
						                ii.putExtra("force_fullscreen",true);
						                startActivity(ii);
						                showAdOnResume = true;
									}
									
								}
								else
								{
									Intent i = new Intent(PlayListActivity.this, WebPlayerActivity.class);
									i.putExtra("url", item.thumbnailUrl);
									startActivity(i);
								}
								try
								{
									tracker.sendEvent("ui_action", "vew_strory_click", "vew_strory_click", 1l);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
				    	
				    });
				 
				 // A tap elsewhere on the row always uses the in-app player for YouTube links and
				 // neither shows the pending ad nor sets showAdOnResume.
				 convertView.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View view)
						{
							try
							{
								if( item.thumbnailUrl.contains("?v=") )
								{
									String videoId = extractVideoId(item.thumbnailUrl);
									String videoIntentUrl = "ytv://"+videoId;
									if(videoId == null || videoId.trim().equals("") )
										return;
									
										Intent i = new Intent(null, Uri.parse(videoIntentUrl), PlayListActivity.this, OpenYouTubePlayerActivity.class);
										startActivity(i);
								}
								else
								{
									com.appflood.a_2.a(PlayListActivity.this);
									Intent i = new Intent(PlayListActivity.this, WebPlayerActivity.class);
									i.putExtra("url", item.thumbnailUrl);
									startActivity(i);
								}
								try
								{
									tracker.sendEvent("ui_action", "vew_strory_click", "vew_strory_click", 1l);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
				    	
				    });
			 } 
             catch (Exception e) {
					e.printStackTrace();
			 }
             return convertView;
        }
	}
	
	/**
	 * Caches a row's child views in its tag so that rebinding avoids repeated lookups.
	 */
	static final class ViewHolder {
        ImageView thumbnail;
        TextView  titleView;
        TextView  subTitleView;
        Button playButton;
    }
	
}
