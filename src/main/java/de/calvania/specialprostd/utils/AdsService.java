package de.calvania.specialprostd.utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.database.LocalDataSource;
import de.calvania.specialpro.models.Ad;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i("AdsService", "onBind");
		return null;
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(connectivityReceiver);
		if (updateHandler != null)
			updateHandler.getLooper().quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		Log.i("AdsService", "onStartCommand");

		File directory = new File(getFilesDir() + "/ads");
		File directory_landscape = new File(directory + "/landscape");
		File directory_portrait = new File(directory + "/portrait");

		if (!directory_landscape.exists())
			directory_landscape.mkdirs();
		if (!directory_portrait.exists())
			directory_portrait.mkdirs();

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);

		preferences = Application.getInstance().getSharedPreferences("CalvaniaCharter", Context.MODE_PRIVATE);
		if (updateHandler == null)
		{
			HandlerThread updateThread = new HandlerThread("AdsService");
			updateThread.start();
			updateHandler = new Handler(updateThread.getLooper());
		}

		if (!isUpdating)
		{
			isUpdating = true;
			updateHandler.postDelayed(runnableUpdate, 0);
		}


		return super.onStartCommand(intent, flags, startId);
	}

	private Handler updateHandler;
	private SharedPreferences preferences;
	private boolean isUpdating;

	public AdsService()
	{
		Log.i("AdsService", "constructor");
		isUpdating = false;
	}

	Runnable runnableUpdate = new Runnable()
	{

		private LocalDataSource localDataSource;
		private HttpURLConnection urlConnection;

		@Override
		public void run()
		{
			localDataSource = LocalDataSource.getInstance();
			SharedPreferences.Editor editor = preferences.edit();

			boolean updated = update();

			if (updated)
				editor.putBoolean("adsUpdated", true);
			else
				editor.putBoolean("adsUpdated", false);

			editor.commit();

			isUpdating = false;
		}

		private boolean update()
		{
			boolean updated = true;
			List<String> adsList = new ArrayList<>();//init for the unusedAds

			if (hayRed() && hayInternet())
			{
				urlConnection.disconnect();
				JSONObject jsonObject = this.downloadJson();
				if (jsonObject != null)//if the json has been found
				{
					try
					{
						localDataSource.open(); //for save and load data
						JSONObject json = jsonObject;
						JSONArray jsonArray = json.getJSONArray("ads");

						Bitmap imagen = null;
						Ad f1 = null;
						JSONObject jsonobject;

						for (int i = 0, ilen = jsonArray.length(); i < ilen; i++)
						{
							jsonobject = jsonArray.getJSONObject(i);
							f1 = new Ad();

							f1.setId(jsonobject.getInt("id"));
							f1.setVersion(jsonobject.getInt("version"));
							f1.setUrl(jsonobject.getString("url"));

							//prepare the list of the unusedfiles
							adsList.add(String.valueOf(jsonobject.getInt("id")));

							Ad storedAd = localDataSource.loadAd(f1.getId());
							if (storedAd != null)//if this ad exists
							{
								if (storedAd.getVersion() != f1.getVersion())//if there is an update
								{
									//we need to update the images

									//download the img-portrait
									for (int j = 0; (null == imagen) && (j < 3); j++)//try 3 times to download the img
									{
										imagen = downloadImg(jsonobject.getString("img-portrait"));
										f1.setImgPortrait(imagen);
									}
									if (null == imagen)//if we couldn't download the img
									{
										updateHandler.postDelayed(runnableUpdate, 1800000);//rerun every 30 minutes
										return false;//not updated
									}
									else
										imagen = null;

									//download the img-landscape
									for (int j = 0; (null == imagen) && (j < 3); j++)//try 3 times to download the img
									{
										imagen = downloadImg(jsonobject.getString("img-landscape"));
										f1.setImgLandscape(imagen);
									}
									if (null == imagen)//if we couldn't download the img
									{
										updateHandler.postDelayed(runnableUpdate, 1800000);//rerun every 30 minutes
										return false;//not updated
									}
									else
										imagen = null;

									//if all went fine

									//compleate the info in the ad
									f1.setImgName(String.valueOf(jsonobject.getInt("id")).concat(".png"));
									f1.storeImgPortrait(AdsService.this);
									f1.storeImgLandscape(AdsService.this);

									//update the ad in db
									localDataSource.updateAd(f1);
								}
							}
							else//if the ad is new
							{
								//download the img-portrait
								for (int j = 0; (null == imagen) && (j < 3); j++)//try 3 times to download the img
								{
									imagen = downloadImg(jsonobject.getString("img-portrait"));
									f1.setImgPortrait(imagen);
								}
								if (null == imagen)//if we couldn't download the img
								{
									updateHandler.postDelayed(runnableUpdate, 1800000);//rerun every 30 minutes
									return false;//not updated
								}
								else
									imagen = null;

								//download the img-landscape
								for (int j = 0; (null == imagen) && (j < 3); j++)//try 3 times to download the img
								{
									imagen = downloadImg(jsonobject.getString("img-landscape"));
									f1.setImgLandscape(imagen);
								}
								if (null == imagen)//if we couldn't download the img
								{
									updateHandler.postDelayed(runnableUpdate, 1800000);//rerun every 30 minutes
									return false;//not updated
								}
								else
									imagen = null;

								//if all went fine

								//compleate the info in the ad
								f1.setImgName(String.valueOf(jsonobject.getInt("id")).concat(".png"));
								f1.storeImgPortrait(AdsService.this);
								f1.storeImgLandscape(AdsService.this);

								//save the ad in db
								localDataSource.storeAd(f1);
							}
						}
						//delete the ads whith the ids that are not in the adArray
						List<Ad> unsedAds = localDataSource.loadUnusedAds(adsList);
						for (Ad ad : unsedAds)
						{
							//delete the ad from the db
							int rowsDeleted = localDataSource.deleteAd(ad);

							if (0 != rowsDeleted)//if the delete was succefull
							{
								//delete the imgs from the hdd
								ad.deleteImgLandscape(AdsService.this);
								ad.deleteImgPortrait(AdsService.this);
							}
						}

					}
					catch (JSONException e)
					{
						e.printStackTrace();
						updated = false;
					}
					catch (SQLException e)
					{
						e.printStackTrace();
						updated = false;
					}
					catch (NullPointerException e)//if there is something wrong we notify ads updated = false
					{
						e.printStackTrace();
						updated = false;
					}
				}

				updateHandler.postDelayed(runnableUpdate, 1800000);//rerun every 30 minutes

				Log.i("AdsService", "updated or finished");
				return updated;

			}
			updateHandler.postDelayed(runnableUpdate, 1800000);//rerun every 30 minutes

			Log.i("AdsService", "updated or finished");

			return updated;
		}

		private boolean hayRed()
		{
			ConnectivityManager connectivityManager =
					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (null != connectivityManager)
			{
				NetworkInfo[] redes = connectivityManager.getAllNetworkInfo();
				if (null != redes)
					for (NetworkInfo ni : redes)
						if (NetworkInfo.State.CONNECTED == ni.getState())
							return true;
			}
			return false;
		}

		private boolean hayInternet()
		{
			try
			{
				URL url = new URL("http://www.fleetapp.example");
				urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestProperty("User-Agent", "fleetapp-android");
				urlConnection.setConnectTimeout(3000);
				urlConnection.setReadTimeout(3000);
				urlConnection.connect();

				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Toast.makeText(AdsService.this, R.string.connectivity_error_try_again, Toast.LENGTH_LONG).show();
				return false;
			}
		}

		private JSONObject downloadJson()
		{
			JSONObject json;//the object to be returned
			StringBuilder buffer = new StringBuilder();//for read the json

			int oneCharAsInt = 0;
			String jsonString = preferences.getString("company_json_name", "");

			try
			{
				//open the json and put the bytes in jsonInputStream
				URL url = new URL("https://www.fleetconfig.example/config/" + jsonString);
				InputStream jsonInputStream = url.openStream();

				Log.i("SERVICE", jsonString);

				//read the bytes from the jsonInputStream and build the string
				BufferedReader in = new BufferedReader(new InputStreamReader(jsonInputStream, Charset.forName("UTF-8")));
				while ((oneCharAsInt = in.read()) != -1)
				{
					buffer.append((char) oneCharAsInt);
				}

				//get the json asigned to the jsonObject
				json = new JSONObject(buffer.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				json = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				json = null;
			}
			return json;
		}

		private Bitmap downloadImg(String enlace)
		{
			Bitmap imagen = null;
			URL url = null;

			try
			{
				// new URL object storing the adress of the file
				url = new URL(enlace);

				Log.i("ads", "start downloading: " + enlace);


				// Abrimos la conexión
				HttpURLConnection connection;
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();

				// creation of the bitmap
				imagen = BitmapFactory.decodeStream(connection.getInputStream());
				connection.disconnect();

				Log.i("ads", "stop downloading: " + enlace);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			return imagen;
		}
	};
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ConnectivityManager cm =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			if (isConnected)
			{
				Log.i("broadcast", "there is conectivity");
				if (!isUpdating)
				{
					isUpdating = true;
					updateHandler.postDelayed(runnableUpdate, 0);
				}
			}
			else
				Log.i("broadcast", "there is not conectivity");
		}
	};

}
