/*
 * Turns device motion into a screen cursor position, reported to the hosting Activity, which must
 * implement Listener. In gravity mode it low-pass filters gravity readings and maps tilt from a
 * baseline to an absolute position around an origin. In gyro mode it integrates gyroscope samples
 * into rotation deltas that are added to the cursor, and rotation-vector samples recentre an axis
 * that returns to its baseline. initMouseCursor captures the baselines and centres the cursor.
 * moveMouse keeps the cursor 10 pixels inside the screen.
 */
package com.brarenor.uxlib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorController implements SensorEventListener {
	public static final int MTYPE_GYRO = 1;
	public static final int MTYPE_GRAVITY = 2;
	public static final int MTYPE_ROTATION = 3;

	/**
	 * Codes for the sensorDelay constructor argument, mapped to SensorManager rates in register.
	 */
	int DELAY_FATEST = 0;
	int DELAY_GAME = 1;
	int DELAY_NORMAL = 2;
	int DELAY_UI = 3;

	
	public interface Listener {
		void onCursorChanged(int x, int y);
	}

	private Sensor mSensor;
	SensorManager mSensorManager;
	Activity mActivity;
	float mCurX, mCurY, mCurZ, mBaseX, mBaseY, mBaseZ;

	float mGravityBaseX, mGravityBaseY;
	float mGyroBaseX, mGyroBaseY;

	int mMouseMode;
	/** revision value : multipy x, y value  */
	float mRevision = 10;
	/**
	 * Moves whose |x| and |y| are both at or below this are dropped.
	 */
	float mSensitivity = 0.5f;
	float mCursorX, mCursorY;
	float mObjX, mObjY;
	float mOriginX, mOriginY;
	/**
	 * Unclamped position; outside box mode the visible cursor follows it only while it is inside
	 * the margin.
	 */
	float mRealX, mRealY;
	Listener mEventListener;
	int mScreenWidth, mScreenHeight;
	boolean mIsRegister = false;
	private Sensor mGravitySensor;
	private Sensor mRotationSensor;

	float[] mGravity = new float[3];
	float[] mGyro = new float[3];

	int mSensorDelay;

	boolean mIsBox;

	public SensorController(Activity activity, int w, int h, int sensorDelay) {
		setScreenSize(w, h);
		mActivity = activity;
		// Throws ClassCastException if the activity does not implement Listener.
		mEventListener = (Listener) activity;
		mSensorManager = (SensorManager) mActivity
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

		mMouseMode = MTYPE_GYRO;
		// Overrides the field initializers; setMouseMode later replaces this with 100 or 1500.
		mRevision = 65;
		mSensitivity = 0.3f;

		mSensorDelay = sensorDelay;
		mIsBox = false;
	}

	public void setScreenSize(int w, int h) {
		mScreenWidth = w;
		mScreenHeight = h;
	}

	public void setBox(boolean b) {
		mIsBox = b;

	}
	long timestamp = 0;

	public void initMouseCursor() {
		mBaseX = mCurX;
		mBaseY = mCurY;
		mBaseZ = mCurZ;

		// Gravity y becomes the X baseline and gravity x the Y baseline, matching the axis swap in
		// onSensorChanged.
		mGravityBaseX = mGravity[1];
		mGravityBaseY = mGravity[0];

		mGyroBaseX = mGyro[1];
		mGyroBaseY = mGyro[0];

		// Integer division, e.g. 1080x1920 gives (530, 950).
		mCursorX = mScreenWidth / 2 - 10;
		mCursorY = mScreenHeight / 2 - 10;
		mOriginX = mCursorX;
		mOriginY = mCursorY;

		mRealX = mCursorX;
		mRealY = mCursorY;

		mEventListener.onCursorChanged((int) mCursorX, (int) mCursorY);
	}

	public void setMouseMode(int t) {
		mMouseMode = t;

		if (mMouseMode == MTYPE_GRAVITY) {
			mRevision = 100;
		} else if (mMouseMode == MTYPE_GYRO) {
			mRevision = 1500;
		}
	}

	public void setRevision(float r) {
		mRevision = r;
	}

	public void setSensitivity(float s) {
		mSensitivity = s;
	}

	public boolean isRegister() {
		return mIsRegister;
	}

	public void register() {
		if (!mIsRegister) {
			// An unrecognized mSensorDelay leaves the raw value 1 here, which is passed straight
			// to registerListener.
			int delay = DELAY_GAME;
			
			if(mSensorDelay == DELAY_FATEST) {
				delay =  SensorManager.SENSOR_DELAY_FASTEST;
			} else if(mSensorDelay == DELAY_GAME) {
				delay =  SensorManager.SENSOR_DELAY_GAME;
			} else if(mSensorDelay == DELAY_NORMAL) {
				delay =  SensorManager.SENSOR_DELAY_NORMAL;
			} else if(mSensorDelay == DELAY_UI) {
				delay =  SensorManager.SENSOR_DELAY_UI;
			}
			
			// All three sensors are registered in every mode; onSensorChanged picks events by
			// sensor type.
			mSensorManager.registerListener(this, mSensor,delay );
			mSensorManager.registerListener(this, mRotationSensor,delay);
			mSensorManager.registerListener(this, mGravitySensor,delay);
			mIsRegister = true;
		}
	}

	public void unregister() {
		if (mIsRegister) {
			mSensorManager.unregisterListener(this);
			mIsRegister = false;
		}
	}

	void moveMouse(float x, float y) {

		if (mMouseMode == MTYPE_GRAVITY) {
			mRealX = x;
			mRealY = y;
		} else {
			mRealX += x;
			mRealY += y;
		}

		// The cursor is pinned while the real position is outside the margin, then resumes with
		// deltas. Example: width 1080, real 1075 pins the cursor at 1070; a move of -20 gives real
		// 1055 and cursor 1050, so the two differ by 5.
		if (!mIsBox) {
			if (mRealX < 10) {
				mCursorX = 10;
			} else if (mRealX > mScreenWidth - 10) {
				mCursorX = mScreenWidth - 10;
			} else {
				if (mMouseMode == MTYPE_GRAVITY) {
					mCursorX = x;
				} else {
					mCursorX += x;
				}
			}
			
			if (mRealY < 10) {
				mCursorY = 10;
			} else if (mRealY > mScreenHeight - 10) {
				mCursorY = mScreenHeight - 10;
			} else {
				if (mMouseMode == MTYPE_GRAVITY) {
					mCursorY = y;
				} else {
					mCursorY += y;
				}
			}
		} else {
			// Box mode applies the move first and then clamps the cursor itself to [10, size-10].
			if (mMouseMode == MTYPE_GRAVITY) {
				mCursorX = x;
			} else {
				mCursorX += x;
			}

			if (mMouseMode == MTYPE_GRAVITY) {
				mCursorY = y;
			} else {
				mCursorY += y;
			}
			
			if (mCursorX < 10) {
				mCursorX = 10;
			} else if (mCursorX > mScreenWidth - 10) {
				mCursorX = mScreenWidth - 10;
			}
			
			if (mCursorY < 10) {
				mCursorY = 10;
			} else if (mCursorY > mScreenHeight - 10) {
				mCursorY = mScreenHeight - 10;
			}

		}
		mEventListener.onCursorChanged((int) mCursorX, (int) mCursorY);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float mx;
		float my;

		// In gravity mode only TYPE_GRAVITY events are used.
		if (mMouseMode == MTYPE_GRAVITY) {
			if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
				float alpha = 0.1f;

				for (int i = 0; i < 3; ++i) {
					// Each reading moves the stored value 10% toward the new sample, e.g. from 0
					// to 0.98 for 9.8.
					mGravity[i] = mGravity[i] + (event.values[i] - mGravity[i])
							* alpha;
				}

				// Example: origin 530, a tilt of 0.5 from the baseline and mRevision 100 give mx =
				// 530 - 50 = 480.
				mx = mOriginX + (mGravity[1] - mGravityBaseX) * (-mRevision);
				my = mOriginY + (mGravity[0] - mGravityBaseY) * (-mRevision);

				// Here mx and my are absolute coordinates, so this passes whenever either one is
				// farther than mSensitivity from 0.
				if (Math.abs(mx) > mSensitivity || Math.abs(my) > mSensitivity) {
					moveMouse(mx, my);
				}
				return;
			}
		} else {
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				// The components are stored reordered: values[2] as X and values[0] as Y.
				mCurX = event.values[2];
				mCurY = event.values[0];
				mCurZ = event.values[1];

				if (mMouseMode == MTYPE_GYRO) {
					// Returning within 0.002 of the baseline recentres that axis, both cursor and
					// real position.
					if (Math.abs(mBaseX - mCurX) < 0.002) {
						mCursorX = mScreenWidth / 2 - 10;
						mRealX = mCursorX;
					}
					if (Math.abs(mBaseY - mCurY) < 0.002) {
						mCursorY = mScreenHeight / 2 - 10;
						mRealY = mCursorY;
					}
				}
			} else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
				// nanoseconds to seconds
				float NS2S = 1e-09f;
				// This timestep's delta rotation, computed from the gyro
				// sample data.
				float[] deltaRotationVector = new float[4];
				float EPSILON = 1e-09f;
				// The first gyroscope event only records its timestamp.
				if (timestamp != 0) {
					float dT = (event.timestamp - timestamp)
							* NS2S;
					// Axis of the rotation sample, not normalized yet.
					float axisX = event.values[0];
					float axisY = event.values[1];
					float axisZ = event.values[2];
					float s = mSensitivity;
					// Two events with the same timestamp get a nominal 0.07 s step and a threshold
					// 3.4 times higher.
					if(dT == 0){
						dT = 0.07f;
						s*=3.4f;
					}

					// Calculate the angular speed of the sample
					float omegaMagnitude = (float) Math.sqrt(axisX
							* axisX + axisY * axisY + axisZ * axisZ);

					// Normalize the rotation vector if it's big enough to get
					// the axis
					if (omegaMagnitude > EPSILON) {
						axisX /= omegaMagnitude;
						axisY /= omegaMagnitude;
						axisZ /= omegaMagnitude;
					}

					// Integrate around this axis with the angular speed by the
					// timestep in order to get a delta rotation (quaternion)
					// from this sample over the timestep
					float thetaOverTwo = omegaMagnitude * dT / 2.0f;
					float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
					float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
					deltaRotationVector[0] = sinThetaOverTwo * axisX;
					deltaRotationVector[1] = sinThetaOverTwo * axisY;
					deltaRotationVector[2] = sinThetaOverTwo * axisZ;
					deltaRotationVector[3] = cosThetaOverTwo;

					// Example: 1 rad/s about X over 0.02 s gives sin(0.01) ≈ 0.01, so x ≈ -15
					// pixels with mRevision 1500.
					float x = deltaRotationVector[0] * (-mRevision);
					float y = (deltaRotationVector[2] * (mRevision));

					// Stores the gap between gyroscope events, in nanoseconds, in a static string
					// on MainActivity.
					MainActivity.logString = "XY:>>::"+ (event.timestamp -timestamp);

					if (Math.abs(x) > s || Math.abs(y) > s) {
						moveMouse(x, y);
					}

				}
				// Updated on every gyroscope event, including dropped moves, so dT always spans
				// exactly one event.
				timestamp = event.timestamp;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

}
