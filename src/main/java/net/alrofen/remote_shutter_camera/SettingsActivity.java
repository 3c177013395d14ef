/*
 * Shows and edits the camera app's preferences, all kept in the private "env" SharedPreferences.
 * onCreate reads the picture folder and four boolean flags into their views, then builds one row
 * per camera with a spinner of that camera's supported picture sizes, preselected from the stored
 * "CAMERA_IDX" value. Checkbox changes reach onCheckedChanged, which commits each flag at once and
 * toasts success or failure. clickDefault resets the folder, flags and spinner positions, and
 * saveCameraIndex is the static writer for one camera's resolution position.
 */
package net.alrofen.remote_shutter_camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import base.io.file.util.StringUtils;

import core.app.ui.ResolutionSelectionListener;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsActivity  extends Activity implements CompoundButton.OnCheckedChangeListener {

	public CheckBox saveLocationBox;
	public CheckBox directCameraBox;
	public CheckBox cameraSoundBox;
	public CheckBox cameraVibrateBox;
	public TextView pathView;
	public LinearLayout cameraListView;
	/**
	 * One entry per camera in camera id order, including cameras whose spinner got no adapter, so
	 * a list position matches a camera id.
	 */
	public List<Spinner> spinners;
	public int cameraCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		pathView = (TextView) findViewById(R.id.path_view);
		cameraListView = (LinearLayout) findViewById(R.id.more_camera_view);
		saveLocationBox = (CheckBox) findViewById(R.id.save_location);
		cameraSoundBox = (CheckBox) findViewById(R.id.camera_sound);
		cameraVibrateBox = (CheckBox) findViewById(R.id.camera_vibrate);
		directCameraBox = (CheckBox) findViewById(R.id.direct_camera);

		// Each saved value is shown before its listener is attached, so filling the views here
		// writes nothing back and shows no toast.
		final SharedPreferences settings = getSharedPreferences("env", Context.MODE_PRIVATE);
		final String pathString = settings.getString("folder_picture", null);
		if (pathString != null) {
			pathView.setText(pathString);
		} else {
			pathView.setText("n/a");
		}
		directCameraBox.setChecked(settings.getBoolean("DIRECT_CAMERA", false));
		directCameraBox.setOnCheckedChangeListener(this);

		saveLocationBox.setChecked(settings.getBoolean("SAVE_LOCATION", false));
		saveLocationBox.setOnCheckedChangeListener(this);
		
		cameraSoundBox.setChecked(settings.getBoolean("CAMERA_SOUND", false));
		cameraSoundBox.setOnCheckedChangeListener(this);

		cameraVibrateBox.setChecked(settings.getBoolean("CAMERA_VIBRATE", true));
		cameraVibrateBox.setOnCheckedChangeListener(this);

		
		spinners = new ArrayList<Spinner>();
		// Zero cameras leaves the list area and the spinners list empty.
		cameraCount = Camera.getNumberOfCameras();
		for (int i=0; i<cameraCount; i++) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.more_camera_view, null, false);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			cameraListView.addView(view, layoutParams);
			TextView cameraNameView = (TextView)view.findViewById(R.id.camera_name);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			// The label is the 1-based number followed by the facing text, e.g. camera 0 facing
			// back shows "1" then the back_camera string.
			cameraNameView.setText((i+1) + (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? getString(R.string.back_camera) : getString(R.string.front_camera) ));
			Spinner spinner = (Spinner)view.findViewById(R.id.camera_resolution);
			Camera  camera = null;
			try {
				camera = Camera.open(i);
			} catch (RuntimeException e) {
				// Another app holds this camera: its row gets no sizes.
				e.printStackTrace();
			}
			if (camera != null) {
				Camera.Parameters param = camera.getParameters();
				List<Camera.Size> sizes = param.getSupportedPictureSizes();
				// The camera is released as soon as its parameters are read, so the next loop pass
				// can open another camera; the size list is still used after release.
				camera.release();
				// A stored resolution value is a position in this sorted list, so changing the
				// comparator changes which size each saved value selects.
				Collections.sort(sizes, AppUtils.sizeComparator);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
				for (Camera.Size s : sizes) {
					adapter.add(s.width + " x " + s.height);
				}
				spinner.setAdapter(adapter);
				// A missing key gives position 0, the first size after sorting.
				int index = getSharedPreferences("env",  Context.MODE_PRIVATE).getInt("CAMERA_IDX"+i, 0);
				// The tag is set to 1 just before each programmatic setSelection that fires, here and
				// in clickDefault.
				spinner.setTag(1);
				spinner.setSelection(index );
				spinner.setOnItemSelectedListener(new ResolutionSelectionListener(this, i));
			}
			spinners.add(spinner);
		}
	}
	
	public void clickDefault(View view) {
		File externalDir = Environment.getExternalStorageDirectory();
		if(externalDir.canWrite()){
			SharedPreferences settings = getSharedPreferences("env", Context.MODE_PRIVATE);
			// The folder is stored even when ensureDirectory reports failure; the toast below only
			// warns. If external storage is not writable, the stored folder is left unchanged but
			// the other defaults are still reset.
			String path = StringUtils.joinPaths(externalDir.getAbsolutePath() + "/RemoteShutterCamera/", "Picture/");
			boolean folderReady = AppUtils.ensureDirectory(path);
			settings.edit().putString("folder_picture", path).commit();
			if(!folderReady) {
				Toast.makeText(this, getString(R.string.init_error), 
						Toast.LENGTH_LONG).show();
			}
		}
		// setChecked triggers onCheckedChanged only for a box whose state actually changes, so
		// each changed box commits its flag and shows its own toast. These defaults match those
		// used in onCreate: vibrate on, the rest off.
		directCameraBox.setChecked(false);

		saveLocationBox.setChecked(false);
		
		cameraSoundBox.setChecked(false);

		cameraVibrateBox.setChecked(true);

		for (Spinner spinner : spinners) {
			// A spinner already at 0 fires no selection, so it must not keep the tag.
			if (spinner.getSelectedItemPosition() != 0)
				spinner.setTag(1);
			spinner.setSelection(0);
		}
		SharedPreferences settings = getSharedPreferences("env", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// All cameras are reset to position 0 in one editor, so a single commit result decides the
		// toast.
		for (int i=0; i<cameraCount; i++) {
			editor.putInt("CAMERA_IDX"+i, 0);
		}
		Toast.makeText(this, getString(editor.commit() ? R.string.saved : R.string.save_error), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == directCameraBox) {
			SharedPreferences settings = getSharedPreferences("env",
					Context.MODE_PRIVATE);
			String message = getString(settings.edit()
					.putBoolean("DIRECT_CAMERA", isChecked).commit() ? R.string.saved : R.string.save_error);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (buttonView == saveLocationBox) {
			SharedPreferences settings = getSharedPreferences("env",
					Context.MODE_PRIVATE);
			String message = getString(settings.edit()
					.putBoolean("SAVE_LOCATION", isChecked).commit() ? R.string.saved : R.string.save_error);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (buttonView == cameraSoundBox) {
			SharedPreferences settings = getSharedPreferences("env",
					Context.MODE_PRIVATE);
			String message = getString(settings.edit()
					.putBoolean("CAMERA_SOUND", isChecked).commit() ? R.string.saved : R.string.save_error);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (buttonView == cameraVibrateBox) {
			SharedPreferences settings = getSharedPreferences("env",
					Context.MODE_PRIVATE);
			String message = getString(settings.edit()
					.putBoolean("CAMERA_VIBRATE", isChecked).commit() ? R.string.saved : R.string.save_error);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the button-mapping screen; this activity stays on the back stack below it.
	 */
	public void clickKeyMapping(View view) {
		Intent intent = new Intent(this, ButtonSettingsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Static so it can be called with just the activity and a camera id. For example, index 1 with
	 * resolution 3 stores CAMERA_IDX1 = 3, the same key onCreate reads back when it restores that
	 * camera's spinner.
	 */
	public static void saveCameraIndex(SettingsActivity activity, int index, int resolution) {
		SharedPreferences settings = activity.getSharedPreferences("env",  Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("CAMERA_IDX"+index, resolution);
		String message = activity.getString(editor.commit() ? R.string.saved : R.string.save_error);
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
	
}
