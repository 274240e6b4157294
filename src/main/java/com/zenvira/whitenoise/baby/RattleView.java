/*
 * Simulates four rattle balls that bounce inside the view's padded area, drawn rotated by their
 * spin on each onDraw pass. Each pass reads the canvas size, recomputes the speed cap, applies
 * friction and wall bounces, then pushes overlapping balls apart, which may start a ding sound on
 * the shared WhiteNoiseEngine. Accelerometer events, received between registerSensors and
 * unregisterSensors, speed the balls up on a shake and may play a rattle sound. Touch lets a ball
 * be grabbed and dragged. Ding and rattle sound pools are built once in init from asset lists that
 * preference flags switch on.
 */
package com.zenvira.whitenoise.baby;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.SoundParser;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RattleView extends View implements
		SensorEventListener
{
	/**
	 * Speed cap in pixels per draw pass, applied to each velocity component. updateMaxOffset
	 * overwrites it as viewWidth / pixels * speedScale; for example 1080 / 60 * 1.0 = 18. Being
	 * static, the last view to update it sets the cap for every instance.
	 */
	static private float maxVelocity = 20.0f; // pixels
	/**
	 * Top-left start position, in pixels, for each ball by index; the ball's rect is sized to its
	 * bitmap from here.
	 */
	static private PointF[] initialPositions = {new PointF(128,50), new PointF(480,0), new PointF(0,480), new PointF(720,1280)};
	static private boolean debugDraw = false;
	static private boolean touchEnabled = true;
	
	private Context context;
	/**
	 * ballBitmaps and ballRects are parallel lists indexed by ball. The rect objects hold the live
	 * positions, and grabbedBall is matched against them by identity.
	 */
	private ArrayList ballBitmaps;
	private ArrayList ballRects;
	/**
	 * Per-ball velocity in pixels per pass, and a spin value that getBallAngle turns into a draw
	 * angle.
	 */
	private PointF[] ballVelocities;
	private float[] ballSpins;
	private Rect clipBounds;
	/**
	 * Scratch rects reused on every collision test, so nothing is allocated per pair.
	 */
	private RectF collisionRectA;
	private RectF collisionRectB;
	private RectF unionRect;
	/**
	 * Null, or the very RectF in ballRects under the finger; updatePhysics does not move it.
	 */
	private RectF grabbedBall;
	private VelocityTracker velocityTracker;
	
	// last accelerometer reading and last rattle sound time
	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastRattleTime;
	
	/**
	 * setRattleSpeed keeps speedScale within [minSpeed, maxSpeed], but changing either bound does
	 * not re-clamp the current speedScale.
	 */
	private float speedScale = 1.0f;
	private float maxSpeed = 1.0f;
	private float minSpeed = 0.10f;
	/**
	 * Chooses the 32 or 16 pixel inset used when testing collisions.
	 */
	private boolean largeBalls;
	/**
	 * Stays -1 until the first onDraw; updatePhysics does nothing until then.
	 */
	private float viewWidth = -1.0f;
	private float viewHeight = -1.0f;
	/**
	 * Effect slot for the next ding. It cycles 0 to 3, and slot 4 is used for rattles.
	 */
	private int dingIndex = 0;
	private Paint paint;
	private Random random;
	private ArrayList dingScenes;
	private ArrayList rattleScenes;
	
	public RattleView(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    this.init(context);
	}

	/**
	 * Tests every unordered pair once (j < i) on rects shrunk by the inset. Each overlapping pair
	 * is sent apart along the line from the center of the union of the shrunken rects. For
	 * example, centers at x 100 and 150 give a union center of 125, so the velocities become -25
	 * and +25 before clamping. A collision also drops any grab on either ball.
	 */
	private void resolveCollisions()
	{
		boolean playedSound = false;
		
		for (int i = 1; i < 4; i++)
		{
			RectF rectA = (RectF)this.ballRects.get(i);
			
			for (int j = 0; j < i; j++)
			{
				RectF rectB = (RectF)this.ballRects.get(j);
				if (rectA == rectB)
					continue;
		
				this.collisionRectA.set(rectA);
				this.collisionRectB.set(rectB);
				
				if (this.largeBalls)
				{
					this.collisionRectA.inset(32.0f, 32.0f);
					this.collisionRectB.inset(32.0f, 32.0f);
				}
				else
				{
					this.collisionRectA.inset(16.0f, 16.0f);
					this.collisionRectB.inset(16.0f, 16.0f);
				}
				
				if (!RectF.intersects(this.collisionRectA, this.collisionRectB))
					continue;
				
				this.unionRect.set(this.collisionRectA);
				this.unionRect.union(this.collisionRectB);
				
				PointF contactPoint = new PointF(this.unionRect.centerX(), this.unionRect.centerY());
				
				if (this.grabbedBall == rectA || this.grabbedBall == rectB)
				{
					this.grabbedBall = null;
				}
				
				this.ballVelocities[i].x = rectA.centerX() - contactPoint.x;
				this.ballVelocities[j].x = rectB.centerX() - contactPoint.x;
				this.ballVelocities[i].y = rectA.centerY() - contactPoint.y;
				this.ballVelocities[j].y = rectB.centerY() - contactPoint.y;
				
				this.clampVelocity(this.ballVelocities[i]);
				this.clampVelocity(this.ballVelocities[j]);
				
				// spin follows the new velocity, scaled down by 50
				this.ballSpins[i] = (this.ballVelocities[i].x + this.ballVelocities[i].y)/50.0f;
				this.ballSpins[j] = (this.ballVelocities[j].x + this.ballVelocities[j].y)/50.0f;
				
				if (this.ballSpins[i] == 0.0f)
					this.ballSpins[i] = 0.1f;
				
				if (this.ballSpins[j] == 0.0f)
					this.ballSpins[j] = 0.1f;
				
				ballSpins[i] = this.roundTo(this.ballSpins[i], 6);
				ballSpins[j] = this.roundTo(this.ballSpins[j], 6);
				
				playedSound = true;
			}
		}
		
		// At most one ding plays per pass, however many pairs collided. It is skipped while the
		// current slot is still playing, and the slot only advances when a scene was found.
		if (playedSound)
		{
			if (!WhiteNoiseEngine.sharedInstance(this.context).isEffectPlaying(this.dingIndex))
			{
				SoundScene scene = this.getDingScene();
				if (scene != null)
				{
					playScene(scene, this.dingIndex, 1.0f, 0.0f);
					this.dingIndex++;
				}
				
				if (this.dingIndex >= 4)
				{
					this.dingIndex = 0;
				}
			}
		}
	}

	/**
	 * Spin is treated as radians, converted to degrees, floored to 6 places and multiplied by 10;
	 * spin 0.1 gives about 57.3 degrees. The angle comes from the current spin alone, so it drifts
	 * back toward 0 as friction decays the spin.
	 */
	private float getBallAngle(int i)
	{
		float output = this.roundTo((float)Math.toDegrees(ballSpins[i]), 6) * 10.0f;
		return output;
	}
	
	/**
	 * Loads drawables named ball1 to ball4. With inScaled false, each bitmap and its rect keep the
	 * source pixel size. Later loops read four entries, so all four names are expected to resolve.
	 */
	private void init(Context context)
	{
		this.context = context;
		this.random = new Random(System.currentTimeMillis());
		this.clipBounds = new Rect();
		this.ballBitmaps = new ArrayList();
		this.ballRects = new ArrayList();
		this.ballVelocities = new PointF[4];
		this.ballSpins = new float[4];
		
		Resources resources = this.getResources();
		this.random.setSeed(System.currentTimeMillis());
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		for (int i = 0; i < 4; i++)
		{
			int resId = resources.getIdentifier("ball" + (i+1), "drawable", this.context.getPackageName());
			if (resId == 0)
				continue;
			
			options.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
			
			this.ballBitmaps.add(bitmap);
			
			RectF ballRect = new RectF();
			ballRect.set(initialPositions[i].x, initialPositions[i].y, initialPositions[i].x + bitmap.getWidth(), initialPositions[i].y + bitmap.getHeight());
			this.ballRects.add(ballRect);
			
			this.ballVelocities[i] = new PointF();
			// Java's % keeps the sign, so nextInt() % 101 lies in -100..100 and the start velocity
			// ranges from -1.5 to 0.5.
			this.ballVelocities[i].x = (this.random.nextInt() % 101 - 50) / 100.0f;
			this.ballVelocities[i].y = (this.random.nextInt() % 101 - 50) / 100.0f;
			this.ballSpins[i] = 0.1f;
		}
		
		this.collisionRectA = new RectF();
		this.collisionRectB = new RectF();
		this.unionRect = new RectF();
		
		this.grabbedBall = null;
		this.paint = new Paint();
		
		if (this.ballRects.size() > 0)
		{
			RectF ballRect = (RectF)this.ballRects.get(0);
			Log.d("RattleView", "Loaded " + this.ballRects.size() + " rattle balls of size " + ballRect.width() + " x " + ballRect.height());
			// Balls wider than 256 pixels use the larger collision inset.
			this.largeBalls = ballRect.width() > 256.0f;
		}
		
		this.loadEffects();
	}
	
	/**
	 * Reads sounds/<name> from assets and parses it as a list of SoundScene. Any exception is
	 * logged and turned into null, which callers check.
	 */
	private List loadSoundList(String name)
	{
		try {
			String filePath = "sounds/" + name;
		    AssetManager assets = this.context.getAssets();
		    InputStream stream = assets.open(filePath);
		    return SoundParser.parseSceneArrayPropertyList(stream);
		} catch (Exception ex) {
			Log.e("RattleView", "Failed to load " + name +": " + ex.getMessage());
		    return null;
		}
	}
	
	/**
	 * Builds the pools only here, from init, so preference changes reach only newly created views.
	 * The ding pool can mix the legacy dings (on by default), the extra dings and the squeaks. The
	 * shakes go only into the rattle pool.
	 */
	private void loadEffects()
	{
		Log.d("RattleView", "Loading effects.");
		this.dingScenes = new ArrayList();
		this.rattleScenes = new ArrayList();
		
		SharedPreferences prefs = Utils.getDefaultSharedPreferences(this.context);
		boolean playSqueak = prefs.getBoolean("rattleSqueakSounds2", false);
		boolean playRattles = prefs.getBoolean("rattleShakerSounds", true);
		boolean playDings = prefs.getBoolean("rattleDingSounds", true);
		boolean playExtraDings = prefs.getBoolean("rattleExtraDingSounds", false);

		// Load ding sounds
		if (playDings)
		{
			List dings = this.loadSoundList("rattle_dings_legacy.plist");
			if (dings != null)
			{
				this.dingScenes.addAll(dings);
			}
		}
		
		if (playExtraDings)
		{
			List dings = this.loadSoundList("rattle_dings.plist");
			if (dings != null)
			{
				this.dingScenes.addAll(dings);
			}
		}
		
		// Load squeak sounds
		if (playSqueak)
		{
			List dings = this.loadSoundList("rattle_squeaks.plist");
			if (dings != null)
			{
				this.dingScenes.addAll(dings);
			}
		}
		
		// Load rattle sounds
		if (playRattles)
		{
			List rattles = this.loadSoundList("rattle_shakes.plist");
			if (rattles != null)
			{
				this.rattleScenes.addAll(rattles);
			}
		}
		
		Log.d("RattleView", "Loaded " + this.dingScenes.size() +" ding scene(s) " + this.rattleScenes.size() + " rattle scene(s)");
	}
	
	/**
	 * Returns null when the pool is empty. The Random is reseeded from the millisecond clock
	 * before each pick, so calls within the same millisecond choose the same index.
	 */
	private SoundScene getDingScene()
	{
		if (this.dingScenes == null)
			return null;
		
		if (this.dingScenes.size() <= 0)
			return null;
		
		if (this.dingScenes.size() > 1)
		{
			this.random.setSeed(System.currentTimeMillis());
			int index = this.random.nextInt(this.dingScenes.size());
			return (SoundScene)this.dingScenes.get(index);
		}
		else
		{
			return (SoundScene)this.dingScenes.get(0);
		}
	}
	
	/**
	 * Same picking rules as getDingScene, applied to the rattle pool.
	 */
	private SoundScene getRattleScene()
	{
		if (this.rattleScenes == null)
			return null;
		
		if (this.rattleScenes.size() <= 0)
			return null;
		
		if (this.rattleScenes.size() > 1)
		{
			this.random.setSeed(System.currentTimeMillis());
			int index = this.random.nextInt(this.rattleScenes.size());
			return (SoundScene)this.rattleScenes.get(index);
		}
		else
		{
			return (SoundScene)this.rattleScenes.get(0);
		}
	}
	
	/**
	 * Each pass scales velocity and spin by 0.95, clamps velocity to the cap, and moves the ball
	 * unless it is grabbed. A ball past an inner padding edge is put back on that edge, and its
	 * velocity component is pointed inward; for example, vx 10 becomes 9.5, then -9.5 after
	 * hitting the right side. Grabbed balls are still kept inside.
	 */
	private void updatePhysics()
	{
		if (this.viewWidth == -1.0f || this.viewHeight == -1.0f)
			return;
		
		double physicsFiction = 0.95;
		
		for (int i = 0; i < 4; i++)
		{
			RectF rect = (RectF)this.ballRects.get(i);
			
			PointF vel = this.ballVelocities[i];
			float x = vel.x;
			float y = vel.y;
			float spinX = this.ballSpins[i];
			
			float finalX = (float)(x*physicsFiction);
			float finalY = (float)(y*physicsFiction);
			float finalSpinX = (float)(spinX*physicsFiction);
			
			if (finalX > maxVelocity)
				finalX = maxVelocity;
			if (finalX < -maxVelocity)
				finalX = -maxVelocity;
			if (finalY > maxVelocity)
				finalY = maxVelocity;
			if (finalY < -maxVelocity)
				finalY = -maxVelocity;
			
			if (this.grabbedBall != rect)
			{
				rect.offset(finalX, finalY);
			}

			int paddingLeft = this.getPaddingLeft();
			if (rect.left < paddingLeft)
			{
				rect.offsetTo((float)paddingLeft, rect.top);
				finalX = Math.abs(finalX);
			}
			
			int paddingRight = (int)(this.viewWidth - this.getPaddingRight());
			if (rect.left + rect.width() > paddingRight)
			{
				rect.offsetTo((float)paddingRight - rect.width(), rect.top);
				finalX = -Math.abs(finalX);
			}
			
			int paddingTop = this.getPaddingTop();
			if (rect.top < paddingTop)
			{
				rect.offsetTo(rect.left, paddingTop);
				finalY = Math.abs(finalY);
			}
			
			int paddingBottom = (int)(this.viewHeight - this.getPaddingBottom());
			if (rect.top + rect.height() > paddingBottom)
			{
				rect.offsetTo(rect.left, (float)paddingBottom - rect.height());
				finalY = -Math.abs(finalY);
			}
			
			this.ballVelocities[i].x = this.roundTo(finalX, 6);
			this.ballVelocities[i].y = this.roundTo(finalY, 6);
			this.ballSpins[i] = this.roundTo(finalSpinX, 6);
		}
	}
	
	/**
	 * Clamps each component to ±maxVelocity, then floors it to 6 decimal places.
	 */
	private void clampVelocity(PointF vel)
	{
		if (vel.x > maxVelocity)
		{
			vel.x = maxVelocity;
		}
		
		if (vel.y > maxVelocity)
		{
			vel.y = maxVelocity;
		}
		
		if (vel.x < -maxVelocity)
		{
			vel.x = -maxVelocity;
		}
		
		if (vel.y < -maxVelocity)
		{
			vel.y = -maxVelocity;
		}
		
		vel.x = this.roundTo(vel.x, 6);
		vel.y = this.roundTo(vel.y, 6);
	}

	private void playScene(SoundScene scene, int slot, float volume, float pan)
	{
		if (scene == null)
			return;
		
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.context);
		engine.playEffectScene(scene, slot, volume, pan);
	}

	/**
	 * ROUND_FLOOR rounds toward negative infinity, so -0.1234567 becomes -0.123457 and 0.1234567
	 * becomes 0.123456.
	 */
	private float roundTo(float a, int digits)
	{
		return BigDecimal.valueOf(a).setScale(digits, BigDecimal.ROUND_FLOOR).floatValue();
	}
	
	/**
	 * Uses 20 as the divisor when Utils returns a non-positive value. Does nothing until onDraw
	 * has set viewWidth.
	 */
	private void updateMaxOffset()
	{
		if (this.viewWidth > 0.0f)
		{
			float pixels = Utils.getPixelsForDensity(this.context, 20.0f);
			if (pixels <= 0.0f)
				pixels = 20.0f;
			maxVelocity = (this.viewWidth / pixels)*this.speedScale;
		}
	}
	
	/**
	 * Removes this view from every sensor it was registered for; the owner pairs this call with
	 * registerSensors.
	 */
	public void unregisterSensors()
	{
		Log.d("RattleView", "Destroying RattleView");
		SensorManager sm = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(this);
	}

	public void registerSensors()
	{
		Log.d("RattleView", "Init RattleView");
		SensorManager sm = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		
		this.updateMaxOffset();
	}

	/**
	 * Draw method.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Order matters here. The cap is refreshed before physics so clamping uses the current
		// width. Collisions run after physics, so their velocities replace this pass's friction
		// result.
		super.onDraw(canvas);
		
		this.viewWidth = canvas.getWidth();
		this.viewHeight = canvas.getHeight();
	
		canvas.getClipBounds(this.clipBounds);
		canvas.drawColor(Color.TRANSPARENT);
		this.updateMaxOffset();
		this.updatePhysics();
		this.resolveCollisions();
		
		for (int i = 0; i < 4; i++)
		{
			Bitmap bitmap = (Bitmap)this.ballBitmaps.get(i);
			RectF rect = (RectF)this.ballRects.get(i);
			
			float angle = this.getBallAngle(i);
			// save and restore keep each ball's rotation, taken about its own center, from
			// carrying over to the next ball.
			canvas.save();
			canvas.rotate(angle, rect.centerX(), rect.centerY());
			canvas.drawBitmap(bitmap, null, rect, null);
			canvas.restore();
			
			if (debugDraw)
			{
				this.paint.setStyle(Paint.Style.STROKE);
				this.paint.setColor(Color.RED);
				canvas.drawRect(rect, this.paint);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// Do nothing
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// The force is the summed absolute change on each axis since the last event. The stored
		// values start at 0, so the first event measures the full reading.
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		
		double force = 0.0;
		
		force += Math.abs(this.lastX - x);
		force += Math.abs(this.lastY - y);
		force += Math.abs(this.lastZ - z);
		
		double shakeThreshold = 0.2;
		double maxShakeTheshold = 5.0;
		
		if (force >= shakeThreshold)
		{
			for (int i = 0; i < 4; i++)
			{
				PointF vel = this.ballVelocities[i];
				
				// A ball that is nearly still on an axis gets a random kick of (-150..50) / 50,
				// that is -3 to 1, so the multiply below has something to scale.
				if (vel.x >= -0.10f && vel.x <= 0.10f)
				{
					float nx = (this.random.nextInt() % 101.0f - 50.0f);
					vel.x = nx / 50.0f;
				}
				
				if (vel.y >= -0.10f && vel.y <= 0.10f)
				{
					float ny = (this.random.nextInt() % 101.0f - 50.0f);
					vel.y = ny / 50.0f;
				}
				
				// Scaling is by 1 + force, for example ×1.3 for a force of 0.3. No cap is applied
				// here; updatePhysics clamps on the next pass.
				vel.x *= 1.0 + force;
				vel.y *= 1.0 + force;
			}
			
			long now = System.currentTimeMillis();
			// A rattle needs a force of at least 5 and 100 ms since the last one, and it plays in
			// slot 4 so it never competes with the ding slots.
			if (force >= maxShakeTheshold && (now - this.lastRattleTime) >= 100)
			{
				this.playScene(this.getRattleScene(), 4, 1.0f, 0.0f);
				this.lastRattleTime = now;
			}
		}
		
		this.lastX = x;
		this.lastY = y;
		this.lastZ = z;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!touchEnabled)
			return false;

		// One tracker lives from the press to the release, so the move events share its history.
		if (this.velocityTracker == null)
			this.velocityTracker = VelocityTracker.obtain();
		VelocityTracker tracker = this.velocityTracker;
		
		int action = event.getAction();
		// Returning false when no ball is hit stops the rest of this gesture from reaching the
		// view. The first ball in index order whose rect contains the point wins.
		if (action == MotionEvent.ACTION_DOWN)
		{
			for (int i = 0; i < 4; i++)
			{
				RectF rect = (RectF)this.ballRects.get(i);
				if (rect.contains(event.getX(), event.getY()))
				{
					this.grabbedBall = rect;
					break;
				}
			}
			
			tracker.addMovement(event);
			return this.grabbedBall != null;
		}
		else if (action == MotionEvent.ACTION_MOVE)
		{
			try
			{
				if (this.grabbedBall != null)
				{
					tracker.addMovement(event);
					// Centers the ball on the finger.
					this.grabbedBall.offsetTo(event.getX() - this.grabbedBall.width() / 2.0f, event.getY() - this.grabbedBall.height() / 2.0f);
					// Only the sign of the tracked velocity is used. The ball gets ±maxVelocity on
					// each axis, so letting go throws it at full speed, and a zero reading counts
					// as negative.
					tracker.computeCurrentVelocity(1);

					int index = this.ballRects.indexOf(this.grabbedBall);
					if (index >= 0 && index < 4)
					{
						float x = tracker.getXVelocity();
						float y = tracker.getYVelocity();
						
						if (x > 0)
							this.ballVelocities[index].x = maxVelocity;
						else
							this.ballVelocities[index].x = -maxVelocity;
						
						if (y > 0)
							this.ballVelocities[index].y = maxVelocity;
						else
							this.ballVelocities[index].y = -maxVelocity;
					}
					return true;
				}
			}
			catch (Exception e)
			{
				Log.e("RattleView", "Failed to move grabbed ball: " + e.getMessage());
			} 
			return false;
		}
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			// Ends the grab and returns the tracker to its pool; the next ACTION_DOWN obtains a
			// new one.
			this.grabbedBall = null;
			tracker.clear();
			tracker.recycle();
			this.velocityTracker = null;
		}

		return super.onTouchEvent(event);
	}
	
	/**
	 * The maximum is kept no lower than minSpeed. The new bound applies to later setRattleSpeed
	 * calls, and maxVelocity is recomputed from the current speedScale.
	 */
	public void setRattleMaxSpeed(float a)
	{
		if (a < this.minSpeed)
			a = this.minSpeed;
		
		this.maxSpeed = a;
		this.updateMaxOffset();
	}
	
	public void setRattleMinSpeed(float a)
	{
		if (a > this.maxSpeed)
			a = this.maxSpeed;
		
		this.minSpeed = a;
		this.updateMaxOffset();
	}
	
	/**
	 * Clamps into [minSpeed, maxSpeed], so with the defaults 0.1 and 1.0 an input of 2 becomes 1.
	 * It then recomputes maxVelocity.
	 */
	public void setRattleSpeed(float a)
	{
		if (a > this.maxSpeed)
			a = this.maxSpeed;
		else if (a < this.minSpeed)
			a = this.minSpeed;
		
		this.speedScale = a;
		this.updateMaxOffset();
	}
}
