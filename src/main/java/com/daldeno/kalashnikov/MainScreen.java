/*
 * Runs a camera-based shooting exercise in which the camera preview shows behind a sight grid, a
 * random target distance and wind are drawn, and the user sets the sight with one slider and fires
 * with another. Firing waits for the bullet flight time, autofocuses and takes a picture, and
 * onPictureTaken turns wind, drift and the trajectory table into a bullet position drawn on the
 * grid by padding imageBullet. A third slider, enabled only after a shot, restores the view and
 * draws a new distance and wind. Tilt read through listener shifts the distance used in the
 * trajectory lookup. The camera is opened in onResume and released in onPause, and surfaceCreated
 * attaches it to the preview surface.
 */
package com.daldeno.kalashnikov;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Semaphore;

/**
 * Acts as its own surface, picture, autofocus and touch callback; the three slider listeners are
 * inner classes that read and change its fields directly.
 */
public class MainScreen extends Activity implements SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback, Camera.PreviewCallback, Camera.AutoFocusCallback, Animation.AnimationListener, View.OnTouchListener{

	protected int _splashTime = 1000;

	// Объекты поверхности для вывода картинки камеры
	private SurfaceView preview;
	private SurfaceHolder surfaceHolder;
	
	// Константая - ID выбраной камеры телефона
	// (0 - сзади, 1 - спереди)
	final int CAMERA_ID = 0;
	
	// Объект камеры
	public Camera camera;
	
	// Strings
	String file_name;
	
	private AdView adView;
	
	TextView 	tVDistanceValueAdust;

	// Превышение траектории (см): строка - установка прицела (100..500 м),
	// столбец - дистанция с шагом 50 м
	double[][] distance_table = {{ 0,   0,  -3, -10, -25, -40,  -60,  -90,  -120, -240},
								 { 3,   5,   5,  0,  -10, -25,  -60,  -90,  -140, -300},
								 { 6,  13,  17,  16,  11,  0,   -17,  -43,  -80,  -180},
								 {11,  24,  33,  38,  37,  32,  20,    0,  -27,  -65},
								 {18,  37,  53,  64,  70,  71,  65,   52,  31,    0}
								};
	
	// Device Sensor
	Sensor sensorAccel;
	SensorManager sensorManager;
	Vibrator vibro;

	// Поправка на ветер по дистанциям
	// Дистанция             50, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600, 650 метров
	double[] wind_table = {   4,   8,  12,  20,  28,  40,   50,   65,  78,  99, 120, 160, 190};

	/**
	 * Flight time in seconds per 50 m step starting at 50 m; SkFireListener indexes it with
	 * distance/50, so for the 50..498 m targets only entries 1..9 are reached.
	 */
	double[] time_bullet =  {  0.06,  0.13,  0.2,  0.26,  0.33, 0.42,  0.51, 0.6,  0.7,  
			                  0.8, 0.9, 1.0, 1.13, 1.26 };	// S (секунды), 
	/**
	 * Drift in cm per 50 m step from 50 m, read with index distance/50 - 1 (0..8 for the drawn
	 * distances) and added to the wind shift; at 300 m it is entry 5, 2 cm.
	 */
	double[] derivation_bullet = { 0,  0,    0,    1,     1.5,   2,     3,    4,    5.5,   
			                  7, 9.5, 12, 15.5, 19}; // S (сантиметров), 

	/**
	 * Kept in its 0..19 encoding between calls: every place that needs the strength subtracts 10
	 * and then adds it back, so onPictureTaken can still tell the direction.
	 */
	Integer wind;
	/**
	 * distance is the target distance, always 50..498 m as drawn in onCreate and on reload;
	 * distance_adust is the sight setting in whole hundreds, and onPictureTaken reads
	 * distance_table row distance_adust/100 - 1, so it must stay within 100..500.
	 */
	Long distance, distance_adust;
	
	/**
	 * Both generators are created once in onCreate and continue their sequences on each reload.
	 */
	Random randWind ;
	Random randDistance;
	
	TextView 	tVInfo; 			// Поле вывода результата выстрела
	ImageView   imageBullet;		// Картинка Пуля на месте попадания в цель.
	/**
	 * Sight grid drawn over the preview; SkReloadListener sets its image back to the pso drawable.
	 */
	ImageView	imageGrid;
	private	Button    shotBtn;
	int 		fire_start;
	Semaphore   sem_fire;
	
	SeekBar     skDistance;			// SeekBar установки прицела
	SeekBar		skFire;				// SeekBar выстрела
	SeekBar		skReload;			// SeekBar перезарядки
	/**
	 * Shows the target distance in metres.
	 */
	TextView    tVDistanceValue;
	/**
	 * Shows the wind strength with an arrow for its direction.
	 */
	TextView    tVWind;
	
    Animation animation = null;

	// Параметры сенсоров
	float posX = 0;
	float posY = 0;
	/**
	 * Only the Z reading feeds the calculation: onPictureTaken maps it in steps of 0.5 to a row of
	 * angle_distance_table.
	 */
	float posZ = 0;	
	
	/**
	 * Set by listener on each accelerometer reading and cleared when a shot is fired;
	 * onPictureTaken applies the tilt correction only while it is true.
	 */
	Boolean  accell_enable = false;
	Boolean  surface_created = false;	// Set while the preview surface exists

	/**
	 * Distance corrections in metres for 17 tilt rows (row 7, all zeros, is level) and columns
	 * picked by distance/100, so only columns 0..4 are reached; onPictureTaken flips the sign
	 * before adding the value to distance.
	 */
	long[][] angle_distance_table = {
			 {  -26, -34, -39, -41, -44, -47,  -52},
			 {  -16, -24, -30, -33, -35, -37,  -41},
			 {   -9, -17, -23, -26, -27, -29,  -31},
			 {   -5, -11, -16, -19, -21, -22,  -24},
			 {   -3,  -7, -10, -13, -15, -16,  -17},
			 {    0,  -3,  -5,  -8,  -9, -10,  -11},
			 {    0,  -1,  -3,  -4,  -4,  -5,   -6},
			 {    0,   0,  0,   0,   0,   0,    0},  // 0.0 градус
			 {    0,   0,  1,   3,   11, 22,   38},
			 {    0,   0,  5,  11,   20, 37,   54},
			 {   -2,  -6, -1,   7,   16, 32,   46},
			 {   -5, -10, -2,   5,   13, 21,   29},
			 {   -6, -17,-12,  -6,    0,  7,   14},
			 {  -12, -25,-24, -19,  -14, -8,   -2},
			 {  -18, -34,-36, -34,  -30,-26,  -22},
			 {  -25, -44,-47, -50,  -49,-48,  -47},
			 {  -31, -53,-61, -68,  -72,-74,  -75}
			};
	
	 /**
	  * Builds the views, wires the three slider listeners, draws the first distance and wind and
	  * starts loading the banner; the camera and the accelerometer listener are left to onResume.
	  */
	 @Override
	     public void onCreate(Bundle savedInstanceState) {
	         super.onCreate(savedInstanceState);
	         
	         setRequestedOrientation ( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
	         // requestWindowFeature has to come before setContentView, which is why the layout is
	         // set only after it.
	         requestWindowFeature ( Window.FEATURE_NO_TITLE );

	         setContentView(R.layout.main);

	         preview = (SurfaceView) findViewById(R.id.surfaceView);
	         imageGrid = (ImageView) findViewById(R.id.grid);
	         imageBullet = (ImageView) findViewById(R.id.imageViewBullet); // Отрисовка пули на месте попадания
	         imageBullet.setVisibility(View.INVISIBLE);
	         
	         
	         surfaceHolder = preview.getHolder();
	         surfaceHolder.addCallback(this);
	         // Older platform versions required push buffers on a surface used for camera preview.
	         surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	         
	         fire_start = 0;	         
	         sem_fire = new Semaphore(1);
	         
	         // SeekBar
	         skDistance = (SeekBar)findViewById(R.id.seekBar_Distance);
	         skFire = (SeekBar)findViewById(R.id.seekBar_Fire);
	         skReload = (SeekBar)findViewById(R.id.seekBar_Reload);

	         // Слушатель SeekBar
	         skDistance.setOnSeekBarChangeListener(new SkDistanceListener(this));
	         skFire.setOnSeekBarChangeListener(new SkFireListener(this));
	         skReload.setOnSeekBarChangeListener(new SkReloadListener(this));

	         // Перезаряд оружия пока запрещён
	         skReload.setEnabled(false);
	         
	         // TextView Information
	         tVInfo = (TextView) findViewById(R.id.textViewInfo);
	         tVDistanceValueAdust = (TextView) findViewById(R.id.textViewDistanceAdust);
	         tVDistanceValue = (TextView) findViewById(R.id.textViewDistance);
	         tVWind	= (TextView) findViewById(R.id.textViewWind);
	         
	         // Вычисляем случайно расстояние в пределах от 50 до 498
	         randDistance = new Random();
	         // Values 0..49 are moved to 50..99, giving a range of 50..498 with 50..99 twice as
	         // likely.
	         distance = (long) randDistance.nextInt(499);
	         if (distance < 50) { distance +=50; }
	         tVDistanceValue.setText(" " + distance.toString());	         
	         
	         distance_adust = (long) 100;	         
	         // The distance listener is registered above, so if this changes the bar's progress it
	         // runs and overwrites distance_adust: progress 100 becomes 200, which rounds to 200
	         // m.
	         skDistance.setProgress(100);
	         
	         
	         // Вычисляем скорость и направление ветра
	         // 0-9 - ветер влево
	         // 10-19 - ветер вправо (сила wind - 10)
	         randWind  = new Random();
	         wind = randWind.nextInt(20);
	         if (wind <10) {
		         tVWind.setText("<- " + wind.toString() + " ");	         	        
	         }
	         else {
	        	 // The strength is shown without the offset, and the offset is then restored so
	        	 // the stored value keeps its direction.
	        	 wind -= 10;
		         tVWind.setText(" " + wind.toString() + " ->");	         	        		        
	        	 wind += 10;
	         }
	         
	         // Устанавливаем Vibro 
	         vibro = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
	         
	         // Touch по панели
             RelativeLayout ll = (RelativeLayout)findViewById(R.id.RelativeLayout);
             // onTouch returns true, so every touch on this layout counts as handled.
             ll.setOnTouchListener(this);
             
	         // Настраиваем Акселерометр
             sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
             // Only looked up here; the listener is registered in onResume and removed in onPause.
             sensorAccel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	         
	         // Create an ad.
             adView = new AdView(this);
             adView.setAdSize(AdSize.BANNER);
             adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

             // Find the view group.
             FrameLayout layout = (FrameLayout)findViewById(R.id.FrameLayoutReclama);
     
             // Add the ad view to the view group.
             layout.addView(adView);
     
             // Initiate a generic request to load it with an ad.
             AdRequest adRequest = new AdRequest.Builder().build();
             adView.loadAd(adRequest);
	 }

	@Override
    // Ищем заднюю камеру, при её отсутствии берём фронтальную
    // и предупреждаем пользователя
	protected void onResume() {
	    super.onResume();
	    int cameraId = CAMERA_ID;
	    int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
	    Boolean search_camera = false;
	    // The loop does not stop at a match, so with several back cameras the last one is used.
	    for (int i = 0; i < numberOfCameras; i++) {
	         Camera.getCameraInfo(i, info);
	         if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	           cameraId = i;
	           search_camera = true;
	         }
	    }
	    if (!search_camera) {
		    // Each front camera found sets cameraId and shows its own warning dialog, so cameraId
		    // ends on the last front camera.
		    for (int i = 0; i < numberOfCameras; i++) {
		         Camera.getCameraInfo(i, info);
		         if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		           cameraId = i;
			       AlertDialog.Builder builder = new AlertDialog.Builder(this);
			       builder.setTitle(R.string.dlg_title_warning)
			       	   .setMessage(R.string.dlg_message_error_open_camera_FRONT)
			       	   .setIcon(R.drawable.ic_launcher)
			       	   .setCancelable(false)
			       	   .setNegativeButton(R.string.dlg_button_OK, new DialogInterface.OnClickListener() {
			       		   public void onClick(DialogInterface dialog, int id) {
			       			   dialog.cancel();
			       			   
			       		   }	        	   
			       		   }    	
			       	   );
			       AlertDialog alert = builder.create();
			       alert.show();
		         }
		    }
		    
	    }
	    
	    // Any failure to open leaves camera null, and surfaceCreated then shows an error dialog
	    // whose OK button closes the activity.
	    try {
	      camera = Camera.open(cameraId);
	    } catch (Exception e) {
	      camera = null;
	    }
	    // A surface that outlived the pause gets no new surfaceCreated, so the camera is set up
	    // on it here.
	    if (surface_created) { surfaceCreated(surfaceHolder); }
	    
	    // Включаем акселерометр
	    sensorManager.registerListener(listener, sensorAccel, SensorManager.SENSOR_DELAY_NORMAL);
	}
	/**
	 * Releases the camera while paused, clearing the preview callback first so no frame is
	 * delivered for a released camera; setting camera to null lets onResume reopen it and makes
	 * onDestroy skip the release.
	 */
	protected void onPause() {
		// Отключаем сенсор
	    sensorManager.unregisterListener(listener);
	    
	    if (camera != null) {
	      camera.setPreviewCallback(null);
	      camera.stopPreview();
	      camera.release();
	      camera = null;
	    }
	    super.onPause();
	}

	
	@Override
	protected void onDestroy() {
	    // Repeats the onPause cleanup; after a normal pause camera is already null and only the
	    // unregister has any effect.
	    sensorManager.unregisterListener(listener);
	    if (camera != null) {
	        camera.setPreviewCallback(null);
	        camera.stopPreview();
	        camera.release();
	        camera = null;
	    }
	    super.onDestroy();
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int w,
			int h) {
		
	}

	/**
	 * Called by the holder when the surface appears, and by onResume when the surface outlived a
	 * pause; it attaches the open camera, sizes the view to the preview's aspect ratio and starts
	 * the preview.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
	    surface_created = true;
	    if (camera == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dlg_title_error)
         	   .setMessage(R.string.dlg_message_error_open_camera)
         	   .setIcon(R.drawable.ic_launcher)
         	   .setCancelable(false)
         	   .setNegativeButton(R.string.dlg_button_OK, new DialogInterface.OnClickListener() {
         		   public void onClick(DialogInterface dialog, int id) {
         			   dialog.cancel();
         			   finish();
         		   }	        	   
         		   }    	
         	   );
            AlertDialog alert = builder.create();
            alert.show();
	    } else {
		      try {
			        camera.setPreviewDisplay(holder);
			        camera.setPreviewCallback(this);
		      } catch (IOException e) {
		        // A failed attach only prints the trace, and the sizing and startPreview below
		        // still run.
		        e.printStackTrace();
		      }
       
		      Camera.Parameters parameters = camera.getParameters();
		      Camera.Size previewElementsSize = parameters.getPreviewSize();
		      // For a 640x480 preview the ratio is 640/480 = 1.333.
		      float previewElementsRatio = 
		    		  (float)previewElementsSize.width / (float)previewElementsSize.height;
		      
		      int previewSurfaceWidth = preview.getWidth();
		      int previewSurfaceHeight = preview.getHeight();
		      
		      ViewGroup.LayoutParams lp = preview.getLayoutParams();
		      
		      if (this.getResources().getConfiguration().orientation 
		    		  != Configuration.ORIENTATION_LANDSCAPE) {
		    	  // Portrait keeps the surface height and derives the width: with height 800 and
		    	  // ratio 1.333 the width becomes 600.
		    	  camera.setDisplayOrientation(90);
			      lp.height = previewSurfaceHeight;
			      lp.width = (int) (previewSurfaceHeight / previewElementsRatio);
		      }
		      else {
		    	  
		    	  camera.setDisplayOrientation(0);
			      // Landscape keeps the surface width and derives the height: width 800 with ratio
			      // 1.333 gives height 600.
			      lp.width = previewSurfaceWidth;
			      lp.height = (int) (previewSurfaceWidth / previewElementsRatio);
		      }
		      
		      preview.setLayoutParams(lp);
		      
		      // The preview has to be running for autoFocus and takePicture, which the fire slider
		      // calls later.
		      camera.startPreview();
	    }
	}


	/**
	 * Clearing surface_created keeps onResume from calling surfaceCreated for a surface that no
	 * longer exists.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
	    surface_created = false;
	    if (camera != null) {
	      camera.stopPreview();
	      camera.release();
	    }		
	}

	public void onClick(View v) {
		
	}

	// Расчёт точки попадания после снимка
	public void onPictureTaken(byte[] data, Camera cam) {
	    
		// The calculation ends by changing views, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
		      public void run() {
		    	  Double 	 X_shift_distance_table, Y_shift_distance_table;
		    	  Integer 	 GridHeight = 0;
		    	  Integer 	 GridWidth  = 0;
		    	  
			      X_shift_distance_table = 0.0;
			      Y_shift_distance_table = 0.0;
			    	  
		    	  GridHeight = imageGrid.getHeight();
		    	  GridWidth = imageGrid.getWidth();

		    	  // Переводим дистанцию в процент (1000 метров)
		    	  double distance_percent = distance / (1000.0) * 100.0;
		    	  
		    	  tVInfo.setText("Width: " + GridWidth.toString() + "  Height: " + GridHeight.toString());
		    	  
		    	  // Горизонталь
		    	  double value_moving_bullet_wind = wind_table[((int)(distance / 50))-1];	    	  
		    	  // Wind shifts scale by strength/6 of the table value: at 300 m the entry is 40,
		    	  // so wind 3 to the left gives 40*3/6 = 20 and then -20, and wind 13 gives +20.
		    	  if (wind < 10 ) {		    		  
		    		  value_moving_bullet_wind *= ((double)wind / 6);
		    		  value_moving_bullet_wind = 0 - value_moving_bullet_wind; // ветер влево - смещение отрицательное
		    	  } else {
		    		  wind -= 10;
		    		  value_moving_bullet_wind *= ((double)wind / 6);
		    		  wind += 10;
		    	  }

		    	  // Metres added to distance for the table lookup; it stays 0 when no
		    	  // accelerometer reading arrived since the last shot.
		    	  Long angle_distance_moving_bullet_y = (long) 0;

		    	  // Поправка дистанции по наклону телефона
		    	  if (accell_enable){
			    	  Integer angle_index = 0;
		    		  if(posZ > 0) {
		    			  // Positive Z moves up the table: posZ 1.2 gives 7 - 2 = row 5, and posZ
		    			  // of 4 or more would give a negative row and falls back to the level row
		    			  // 7.
		    			  angle_index = 7 - ((int)(posZ / 0.5f));
		    			  if (angle_index < 0) { angle_index = 7; }
		    			  angle_distance_moving_bullet_y = angle_distance_table[angle_index][(int)(distance / 100)];
		    		  } else {
		    			  // Negative Z moves down the table: posZ -1.2 gives row 9, and anything
		    			  // from -4.5 down is held at the last row, 16.
		    			  angle_index = 7 + ((int)(Math.abs(posZ) / 0.5f));
		    			  if (angle_index > 16) { angle_index = 16; }
		    			  angle_distance_moving_bullet_y = angle_distance_table[angle_index][(int)(distance / 100)];
		    		  }

		    		  // The sign is flipped before use: row 5 at 300 m (column 3) holds -8, so the
		    		  // lookup distance becomes 308 m.
		    		  if (angle_distance_moving_bullet_y > 0) {
			    		  angle_distance_moving_bullet_y = 0 - angle_distance_moving_bullet_y;
		    		  } else {
		    			  angle_distance_moving_bullet_y = Math.abs(angle_distance_moving_bullet_y);
		    		  }
		    		  // distance_table ends at 500 m, so the corrected distance is held below it.
		    		  if (distance + angle_distance_moving_bullet_y > 499) { angle_distance_moving_bullet_y = 499 - distance; }
		    	  }
		    	  // The row is the sight setting: 300 m sight reads row 2 of distance_table, whose
		    	  // ten columns are 50..500 m.
		    	  double distance_start = 0;
		    	  // Линейная интерполяция таблицы между соседними дистанциями
		    	  distance_start = distance_table[(int)(distance_adust / 100 - 1)][(int)((distance + angle_distance_moving_bullet_y) / 50 - 1)];
		    	  // Example with lookup distance 308 m and sight 300: start is column 5 (0 cm),
		    	  // stop is column 6 (-17 cm), the fraction is 8/50 = 0.16, so the trajectory
		    	  // value becomes 0 + 0.16 * -17 = -2.72 cm.
		    	  double distance_coof = ((distance + angle_distance_moving_bullet_y) % 50) / 50.0;
		    	  double distance_stop = distance_table[(int)(distance_adust / 100 - 1)][(int)((distance + angle_distance_moving_bullet_y) / 50)];
		    	  distance_stop -= distance_start; 
		    	  distance_coof *= distance_stop;
		    	  distance_start += distance_coof;

		    	  // The table value is divided by distance/10 (distance_percent, 30 at 300 m), and
		    	  // a positive value gives a negative shift so the bullet is drawn higher; -2.72
		    	  // gives 2.72/30 = 0.0907.
		    	  if (distance_start > 0) {
		    	      Y_shift_distance_table = 0 - distance_start / distance_percent;
		    	  } else {
		    	      Y_shift_distance_table = Math.abs(distance_start / distance_percent);		    		  
		    	  }		    	  
		    	  // Continuing the example with wind -20 and drift 2 at 300 m: (-20 + 2)/30 =
		    	  // -0.6, which becomes -60 after the scaling below.
		    	  X_shift_distance_table = (value_moving_bullet_wind + derivation_bullet[(int) (distance / 50) - 1]) / distance_percent;		    			    			    		 
		    	  
		    	  // Переводим в проценты
		    	  X_shift_distance_table *= 100.0; 
		    	  Y_shift_distance_table *= 100.0;
		    	  
		    	  // Ограничительные шаги
		    	  
		    	  if (X_shift_distance_table > 250) { X_shift_distance_table = 250.0; }
		    	  // Both shifts are held to -250..250 before the centring offsets, so the final
		    	  // paddings lie in -240..260 horizontally and -230..270 vertically.
		    	  if (X_shift_distance_table < -250){  X_shift_distance_table = -250.0; }
		    	  if (Y_shift_distance_table > 250) { Y_shift_distance_table = 250.0;}
		    	  if (Y_shift_distance_table < -250) { Y_shift_distance_table = -250.0;}
		    	  
		    	  // Смещение для центрирования изображения пули
		    	  X_shift_distance_table += 10.00;
		    	  // In the example X ends at -60 + 10 = -50 and Y at 9.07 + 20 = 29.07.
		    	  Y_shift_distance_table += 20.00;
		    	  
		    	  // The text shows the unscaled values in cm: the horizontal sum of wind and
		    	  // drift, and the interpolated trajectory value, both cut to int.
		    	  tVInfo.setText(getString(R.string.result_fire) + "  " + getString(R.string.result_fire_goriz) + " " + (int)(value_moving_bullet_wind + derivation_bullet[(int) (distance / 50) - 1]) + getString(R.string.distance_cm) + " " + getString(R.string.result_fire_vert) + " " + (int)(distance_start) + getString(R.string.distance_cm)
		    				  );	    	  

		    	  // The bullet image is moved by its left and top padding, which intValue cuts
		    	  // toward zero, so 29.07 becomes 29.
		    	  imageBullet.setPadding(X_shift_distance_table.intValue(), Y_shift_distance_table.intValue(), 0, 0);
		    	  imageBullet.setVisibility(View.VISIBLE);
		    		
		    	  imageGrid.invalidate();
		      }
		    });		
		
	}

	
	/**
	 * Takes the picture whether or not focus succeeded; only the JPEG callback is set, so the shot
	 * continues in onPictureTaken.
	 */
	public void onAutoFocus(boolean success, Camera cam) {
		// после того как камера сфокусировалась
		// делаем снимок
		cam.takePicture(null, null, null, this);
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		
	}
	
	
	/**
	 * Вызывается в конце анимации
	 */
	public void onAnimationEnd(Animation animation) {
	}

	/**
	 * Вызывается при повторе анимации
	 */
	public void onAnimationRepeat(Animation animation) {		
	}

	/**
	 * Вызывается при старте анимации
	 */
	public void onAnimationStart(Animation animation) {
	}
	
	
	// Контроль тача на поверхности
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true below marks every touch on the layout as handled.
			int Action = event.getAction();
			
			StringBuilder log = new StringBuilder();
			
			log.append("\nActrion type: ");
			
			switch (Action) {
			  case MotionEvent.ACTION_DOWN:
			    log.append("ACTION_DOWN\n");
			    break;
			  case MotionEvent.ACTION_MOVE:
			    log.append("ACTION_MOVE\n");
			    break;
			  case MotionEvent.ACTION_UP:
			    log.append("ACTION_UP\n");
			    break;
			}

			return true;
	}
	
	/* *** Классы-слушатели *** */
    /* Slider - Установка прицела
     * ----------------
     * Значение округляется до сотни метров
     */
    public class SkDistanceListener implements SeekBar.OnSeekBarChangeListener {
		 
	    MainScreen parent;
	 
	    SkDistanceListener(MainScreen parent) {
	          this.parent = parent;
	    }
		
		/**
		 * Rounds the bar value plus 100 to whole hundreds, with a remainder of exactly 50 rounding
		 * down: progress 151 gives 251 and then 300 m, progress 150 gives 250 and then 200 m.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			Long distance_seek = (long) progress + 100;

			Long distance_tmp     = distance_seek / 100;
			Long distance_tmp_del = distance_seek % 100;

			if (distance_tmp_del > 50) {
				distance_seek = ((distance_tmp) * 100) + 100;
			} else {
				distance_seek = ((distance_tmp) * 100);
			}

			// Вносим коофициент
			distance_adust = distance_seek; 
			tVDistanceValueAdust.setText(distance_seek.toString());
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	 }

    
    /* Slider - Выстрел
     * ----------------
     * 100 - выстрел
     */    
	private class SkFireListener implements SeekBar.OnSeekBarChangeListener {
		 
	    MainScreen parent;
	 
	    SkFireListener(MainScreen parent) {
	          this.parent = parent;
	    }
		
		/**
		 * Only progress 100 fires; any other value does nothing.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (progress == 100) {
				skFire.setEnabled(false);
				// Resetting to 0 calls this method again with progress 0, which is ignored because
				// of the check above.
				skFire.setProgress(0);
				skDistance.setEnabled(false);
				// Reload becomes available only after a shot, and the sight stays locked until
				// reload.
				skReload.setEnabled(true);

				// По дистанции определяем время полета пули
				// Blocks the calling thread for the bullet flight time before the picture is
				// taken. time_bullet is indexed by distance/50, without the -1 used elsewhere.
				// Example: 300 m gives index 6, 0.51 s.
				try {
					Thread.sleep((int)(time_bullet[(int)(distance / 50)]*1000.0));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				 				
				// Starts the autofocus that leads to onAutoFocus, takePicture and onPictureTaken
				// in that order; it relies on the preview started in surfaceCreated or on reload.
				camera.autoFocus(parent);
					
				runOnUiThread(new Runnable() {
				      public void run() {
							// The sound plays after the flight-time wait, and each MediaPlayer
							// releases itself when playback completes.
							MediaPlayer mp = MediaPlayer.create(parent, R.raw.fire_svd);
					        mp.start();
					        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					        	public void onCompletion(MediaPlayer player) { player.release(); }
					        });
	
				      }
				    });
				
				// The next shot uses tilt only after listener has set the flag again on a fresh
				// accelerometer reading.
				accell_enable = false; // Сбрасываем флаг показаний акселерометра
				
			}

		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	 }
 
    
    /* Slider - Перезаряд
     * ----------------
     * 100 - новая дистанция и ветер
     */    
	public class SkReloadListener implements SeekBar.OnSeekBarChangeListener {
		 
	    MainScreen parent;
	 
	    SkReloadListener(MainScreen parent) {
	          this.parent = parent;
	    }

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only progress 100 reloads, and setProgress(0) below re-enters this method without
			// effect.
			if (progress == 100) {
				skReload.setEnabled(false); 
				skReload.setProgress(0);

				// Восстанавливаем сетку прицела
				imageGrid.setImageResource(R.drawable.pso);
				imageGrid.invalidate();				
				
				// The preview stops once a picture is taken, so it is started again before the
				// next shot.
				camera.startPreview();
				
				skFire.setEnabled(true);
				skDistance.setEnabled(true);
				
				// Убираем пулю
				imageBullet.setPadding(0, 0, 0, 0);
				imageBullet.setVisibility(View.INVISIBLE);

				// Вычисляем случайно расстояние в пределах от 50 до 498
		         distance = (long) randDistance.nextInt(499);
		         if (distance < 50) { distance +=50; }
		         tVDistanceValue.setText(" " + distance.toString());	         		        

		         // Вычисляем случайно ветер
		         wind  = randWind.nextInt(20);
		         // Same wind encoding as in onCreate. randWind and randDistance continue their
		         // sequences.
		         if (wind <10) {
			         tVWind.setText("<- " + wind.toString() + " ");	         	        
		         }
		         else {
		        	 wind -= 10;
			         tVWind.setText(" " + wind.toString() + " ->");	         	        		        
		        	 wind += 10;
		         }
				
	    	  // Same self-releasing player pattern as the shot sound.
	    	  runOnUiThread(new Runnable() {
			      public void run() {
					MediaPlayer mp = MediaPlayer.create(parent, R.raw.shutter);
			        mp.start();
			        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			        	public void onCompletion(MediaPlayer player) { player.release(); }
			        });

			      }
			    });

			}

		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	 }
	
	
	/**
	 * Registered in onResume and removed in onPause and onDestroy; it stores the latest
	 * accelerometer values in m/s² and marks that a reading exists.
	 */
	SensorEventListener listener = new SensorEventListener() {

		 public void onAccuracyChanged(Sensor sensor, int accuracy) {
		 }

		 public void onSensorChanged(SensorEvent event) {
		  // The listener is registered only for the accelerometer, and this check ignores events
		  // from any other sensor type.
		  if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
		   posX = event.values[0];
		   posY = event.values[1];
		   posZ = event.values[2];
		   
		   accell_enable = true;
		  }
		 }
	};
	
	
    
}
