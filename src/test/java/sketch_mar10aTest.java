/*
 * Runs a Processing sketch from JUnit and checks its state from inside its own frames. StartSketch
 * writes a synthetic WAVE track into a temporary sketch folder, registers a Hook for the sketch's
 * pre and draw events, and launches it. A test thread hands one Step at a time through pending.
 * Hook.pre takes it, runs its pre check and moves it to current. Hook.draw then runs the post
 * check and completes its future, which Frame is waiting on. All tests share one running sketch,
 * so scene, audio and transition state carry over from test to test, and Show sets them again
 * first.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.opengl.PGraphicsOpenGL;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the real sketch under a display (Xvfb on CI) with the real Minim player, on a track the test writes.
 * Checks run on the sketch's own thread, just before and just after one of its draw() calls.
 */
public class sketch_mar10aTest
{
	/**
	 * The one running sketch every test reads and changes.
	 */
	static sketch_mar10a sketch;
	/** One frame's checks: pre runs just before one draw() of the sketch, post just after it, both on the sketch's thread. */
	record Step( Runnable pre, Runnable post, CompletableFuture<Void> done ) {}
	/**
	 * Written by the test thread and read by the sketch thread, so it is volatile to make the
	 * hand-off visible across threads.
	 */
	static volatile Step pending;
	/**
	 * Holds a step whose pre check has run and whose post check is due after this frame's draw().
	 */
	static volatile Step current;

	/**
	 * Once registered, Processing calls pre() before each draw() of the sketch and draw() after
	 * it, on the animation thread.
	 */
	public static class Hook
	{
		public void pre()
		{
			Step step = pending;
			if( step != null )
			{
				// Cleared before the check runs, so a step is taken by one frame only, even though
				// pre() is called every frame.
				pending = null;
				// When pre fails, current stays null, post is skipped, and the future has already
				// been failed by Run.
				current = Run( step, step.pre() ) ? step : null;
			}
		}

		public void draw()
		{
			Step step = current;
			if( step != null )
			{
				// Cleared first, so a later frame cannot run the same post check again.
				current = null;
				if( Run( step, step.post() ) )
				{
					// Completing the future here releases the test thread blocked in Frame.
					step.done().complete( null );
				}
			}
		}
	}

	/**
	 * Catches any Throwable, including a failed assertion, and puts it into the step's future. The
	 * failure then reaches the waiting test thread instead of the sketch's animation loop. The
	 * return value tells the caller whether to go on.
	 */
	static boolean Run( Step step, Runnable check )
	{
		try
		{
			check.run();
			return true;
		}
		catch( Throwable e )
		{
			step.done().completeExceptionally( e );
			return false;
		}
	}

	/** A 2 s loop: a steady tone in band 30, a kick (60 Hz thump) every 0.5 s, a hat (clicks) between them, a snare (noise) every second. */
	static void WriteTrack( File file ) throws Exception
	{
		int iRate = 44100;
		// 2 s at 44100 Hz gives 88200 samples, and 2 bytes each gives 176400 bytes.
		int iLength = iRate * 2;
		byte[] aBytes = new byte[iLength * 2];
		// A fixed seed makes the noise, and so the detected beats, the same on every run.
		Random rand = new Random( 1 );
		double fLastNoise = 0;
		for( int i = 0; i < iLength; i++ )
		{
			double fTime = i / (double)iRate;
			// Time within the current half second; the kick and hat windows repeat on it.
			double fBeat = fTime % 0.5;
			double fNoise = rand.nextDouble() * 2 - 1;
			double fSample = 0.2 * Math.sin( 2 * Math.PI * 5254 * fTime );
			// A 60 Hz sine decaying as exp(-20t): at 0.05 s into the beat its envelope is about
			// 0.37 of the peak.
			if( fBeat < 0.15 ) fSample += 0.5 * Math.sin( 2 * Math.PI * 60 * fBeat ) * Math.exp( -fBeat * 20 );
			// The difference of successive noise values keeps mostly high frequencies, 30 ms
			// midway between kicks.
			if( fBeat >= 0.25 && fBeat < 0.28 ) fSample += 0.3 * ( fNoise - fLastNoise );
			// Plain noise from 0.5 to 0.6 s of each second gives one snare per second.
			if( fTime % 1.0 >= 0.5 && fTime % 1.0 < 0.6 ) fSample += 0.2 * fNoise;
			fLastNoise = fNoise;
			// Clamping to [-1, 1] before scaling by 32000 keeps the product inside a short, so the
			// cast cannot wrap.
			short iSample = (short)( Math.max( -1, Math.min( 1, fSample ) ) * 32000 );
			// Low byte first, to match the little-endian format below; 0.5 gives 16000 = 0x3E80,
			// stored as 0x80 then 0x3E.
			aBytes[2*i] = (byte)iSample;
			aBytes[2*i + 1] = (byte)( iSample >> 8 );
		}
		// 44100 Hz, 16-bit, mono, signed, little-endian.
		AudioFormat format = new AudioFormat( iRate, 16, 1, true, false );
		// The stream length is counted in sample frames, iLength, not in bytes.
		AudioSystem.write( new AudioInputStream( new ByteArrayInputStream( aBytes ), format, iLength ), AudioFileFormat.Type.WAVE, file );
	}

	@BeforeAll
	static void StartSketch() throws Exception
	{
		File dir = Files.createTempDirectory( "sketch" ).toFile();
		new File( dir, "data" ).mkdir();
		// WAVE data under the file name the sketch loads from its data folder.
		WriteTrack( new File( dir, "data/4mat-(Day01)-Black_Lipstick.mp3" ) );
		sketch = new sketch_mar10a();
		Hook hook = new Hook();
		sketch.registerMethod( "pre", hook );
		sketch.registerMethod( "draw", hook );
		// The sketch path makes the sketch find the temporary data folder.
		PApplet.runSketch( new String[] { "--sketch-path=" + dir, "sketch_mar10a" }, sketch );
		// Waiting for one whole frame ensures setup has finished before any test touches the
		// sketch.
		Frames( 1 );
	}

	@AfterAll
	static void StopSketch()
	{
		// Ends the animation thread so the test JVM can finish.
		sketch.getSurface().stopThread();
	}

	/** Runs pre just before the sketch's next draw() and post just after it, and waits for both. */
	static void Frame( Runnable pre, Runnable post ) throws Exception
	{
		Step step = new Step( pre, post, new CompletableFuture<>() );
		// Only one step is ever pending, because Frame blocks until the previous one completes.
		pending = step;
		// Rethrows a failed check wrapped in an ExecutionException, or times out after 30 s if no
		// frame takes the step.
		step.done().get( 30, TimeUnit.SECONDS );
	}

	static void Frames( int iCount ) throws Exception
	{
		for( int i = 0; i < iCount; i++ )
		{
			Frame( () -> {}, () -> {} );
		}
	}

	/** Shows a scene for some frames, playing the track once its sound line runs, or silence once a running transition ends. */
	static void Show( int iScene, boolean bAudio, int iFrames ) throws Exception
	{
		Frame( () -> {
			// Playback is changed on the sketch thread, between frames.
			if( !bAudio ) sketch.audioPlayer.pause();
			else if( !sketch.audioPlayer.isPlaying() ) sketch.audioPlayer.loop();
		}, () -> {} );
		int iPosition = sketch.audioPlayer.position();
		// With audio, frames advance until the play position moves, proving the line is running;
		// without it, until no transition is active. Both waits stop after at most 1000 frames.
		for( int i = 0; i < 1000 && ( bAudio ? sketch.audioPlayer.position() == iPosition : sketch.bTransitionActive || sketch.bTransitionOutActive ); i++ )
		{
			Frames( 1 );
		}
		for( int i = 0; i < iFrames; i++ )
		{
			// The scene is set before each frame, so a change made in an earlier frame is undone.
			Frame( () -> sketch.iCurrentScene = iScene, () -> {} );
		}
	}

	/**
	 * Counts live particles over every ball of the particle scene at index 2.
	 */
	static int AliveParticles()
	{
		int iAlive = 0;
		for( sketch_mar10a.Ball ball : ((sketch_mar10a.SceneParticles)sketch.aScenes[2]).m_aBalls )
		{
			for( sketch_mar10a.Particle particle : ball.m_ParticleSystem.m_aParticles )
			{
				iAlive += particle.m_bAlive ? 1 : 0;
			}
		}
		return iAlive;
	}

	@Test
	void StartOpensTheWindowLoopsTheTrackAndAnalysesEveryFrame() throws Exception
	{
		Show( 3, true, 5 );
		assertEquals( 480, sketch.width );
		assertEquals( 640, sketch.height );
		assertTrue( sketch.g instanceof PGraphicsOpenGL );
		assertEquals( 128, sketch.fft.avgSize() );
		Set<Float> kickBand = new HashSet<>();
		for( int i = 0; i < 60; i++ )
		{
			Frame( () -> {}, () -> {
				for( int iBand = 1; iBand < 128; iBand++ )
				{
					// Band 0 is left out because the 60 Hz kick lands there.
					assertTrue( iBand == 30 || sketch.fft.getAvg( iBand ) < sketch.fft.getAvg( 30 ), "the tone's band is the loudest" );
				}
				kickBand.add( sketch.fft.getAvg( 0 ) );
			} );
		}
		// More than 20 distinct band-0 values in 60 frames shows the averages are recomputed each
		// frame.
		assertTrue( kickBand.size() > 20, "the averages follow the track frame by frame" );
		// Sleeping past the track's length plus 500 ms means playback has reached the end at least
		// once.
		Thread.sleep( sketch.audioPlayer.length() + 500 );
		assertTrue( sketch.audioPlayer.isPlaying(), "the 2 s track loops" );
	}

	@Test
	void BeatsDriveTheShow() throws Exception
	{
		Show( 0, true, 5 );
		sketch_mar10a.SceneTargets targets = (sketch_mar10a.SceneTargets)sketch.aScenes[3];
		int[] aSeen = new int[3];
		for( int i = 0; i < 400; i++ )
		{
			// Alternates between the tentacle scene and the target scene, so both kick and hat
			// handling are seen.
			int iScene = i % 2 == 0 ? 0 : 3;
			float[] aBefore = new float[2];
			Object[] transition = new Object[1];
			boolean[] bIdle = new boolean[1];
			Frame( () -> {
				sketch.iCurrentScene = iScene;
				// A snare is expected to change the transition only when none was running at the
				// start of the frame.
				bIdle[0] = !sketch.bTransitionActive && !sketch.bTransitionOutActive;
				// Freeing the head slot lets every hat move the head; with a full ring, hats are
				// dropped.
				targets.m_aTargets[targets.m_iTargetHead].m_bActive = false;
				aBefore[0] = sketch.fTentacleMoveScale;
				aBefore[1] = targets.m_iTargetHead;
				transition[0] = sketch.CurrentTransition;
			}, () -> {
				if( iScene == 0 )
				{
					// A kick is detected by the sign flip of fTentacleMoveScale.
					assertEquals( sketch.beatDetect.isKick(), sketch.fTentacleMoveScale != aBefore[0], "a kick calls Kick()" );
					aSeen[0] += sketch.beatDetect.isKick() ? 1 : 0;
				}
				else
				{
					assertEquals( sketch.beatDetect.isHat(), targets.m_iTargetHead != aBefore[1], "a hat calls FastKick()" );
					aSeen[1] += sketch.beatDetect.isHat() ? 1 : 0;
				}
				assertEquals( sketch.beatDetect.isSnare() && bIdle[0], sketch.CurrentTransition != transition[0], "a snare calls NextScene()" );
				aSeen[2] += sketch.beatDetect.isSnare() && bIdle[0] ? 1 : 0;
			} );
		}
		assertTrue( aSeen[0] > 0 && aSeen[1] > 0 && aSeen[2] > 0, "kicks, hats and snares heard" );
	}

	@Test
	void KeysDoWhatBeatsDo() throws Exception
	{
		// Audio is paused so no beat acts alongside the keys.
		Show( 0, false, 5 );
		float fScale = sketch.fTentacleMoveScale;
		Object transition = sketch.CurrentTransition;
		sketch.postEvent( new KeyEvent( null, 0, KeyEvent.PRESS, 0, 'k', 'K', false ) );
		// Two frames leave time for the posted event to be dispatched and handled.
		Frames( 2 );
		assertEquals( -fScale, sketch.fTentacleMoveScale );
		Show( 3, false, 5 );
		sketch_mar10a.SceneTargets targets = (sketch_mar10a.SceneTargets)sketch.aScenes[3];
		int iHead = targets.m_iTargetHead;
		sketch.postEvent( new KeyEvent( null, 0, KeyEvent.PRESS, 0, 'h', 'H', false ) );
		Frames( 2 );
		// The head wraps around the ring of 30 targets.
		assertEquals( ( iHead + 1 ) % 30, targets.m_iTargetHead );
		sketch.postEvent( new KeyEvent( null, 0, KeyEvent.PRESS, 0, 's', 'S', false ) );
		Frames( 2 );
		assertNotSame( transition, sketch.CurrentTransition );
	}

	@Test
	void NextSceneStartsOneTransitionAndSwitchesToAnotherScene() throws Exception
	{
		Show( 2, false, 5 );
		assertTrue( AliveParticles() > 0 );
		Set<String> kinds = new HashSet<>();
		Frame( () -> {
			// Each round checks three calls: from idle, NextScene starts a transition; while one
			// runs, the next call is ignored. The 100 rounds also give every transition kind a
			// chance to be picked.
			for( int i = 0; i < 100; i++ )
			{
				sketch.bTransitionActive = false;
				sketch.bTransitionOutActive = false;
				sketch.NextScene();
				Object transition = sketch.CurrentTransition;
				kinds.add( transition.getClass().getSimpleName() );
				sketch.NextScene();
				sketch.bTransitionActive = false;
				sketch.bTransitionOutActive = true;
				sketch.NextScene();
				assertSame( transition, sketch.CurrentTransition, "ignored while one runs" );
			}
			sketch.bTransitionOutActive = false;
		}, () -> {} );
		assertEquals( Set.of( "Transition", "TransitionFill", "TransitionScale" ), kinds );

		// The wipe covers the screen for 24 frames, the last of them switching, and uncovers it in 21; the zoom switches at once and settles in 19.
		for( int iKind = 0; iKind < 2; iKind++ )
		{
			sketch_mar10a.Transition transition = iKind == 0 ? sketch.new TransitionFill() : sketch.new TransitionScale();
			int[] aFrames = { 0, 0 };
			Runnable count = () -> {
				aFrames[0] += sketch.bTransitionActive ? 1 : 0;
				aFrames[1]++;
			};
			Frame( () -> {
				sketch.iCurrentScene = 3;
				sketch.CurrentTransition = transition;
				sketch.bTransitionActive = true;
			}, count );
			while( sketch.bTransitionActive || sketch.bTransitionOutActive )
			{
				Frame( () -> {}, count );
			}
			assertEquals( iKind == 0 ? 23 : 0, aFrames[0], "frames before the switch" );
			assertEquals( iKind == 0 ? 45 : 19, aFrames[1], "frames of the whole transition" );
			// After either transition ends, the view scale is back at 1.
			assertEquals( 1.0f, sketch.viewManager.m_fSpecialScale );
		}

		// Particles left from an earlier visit die when draw() switches back and calls Start().
		boolean[] bChecked = { false };
		for( int i = 0; i < 60 && !bChecked[0]; i++ )
		{
			Frame( () -> {
				sketch.iCurrentScene = 3;
				// A plain Transition is forced each frame until a switch happens to land on scene
				// 2.
				sketch.CurrentTransition = sketch.new Transition();
				sketch.bTransitionActive = true;
			}, () -> {
				// Each forced transition switches away from scene 3 within the same frame.
				assertNotEquals( 3, sketch.iCurrentScene );
				if( sketch.iCurrentScene == 2 )
				{
					assertEquals( 0, AliveParticles() );
					bChecked[0] = true;
				}
			} );
		}
		assertTrue( bChecked[0] );
	}

	@Test
	void TentaclesBendWithTheirBandsAndKickRefocuses() throws Exception
	{
		Show( 0, true, 60 );
		sketch_mar10a.SceneTentacles tentacles = (sketch_mar10a.SceneTentacles)sketch.aScenes[0];
		for( sketch_mar10a.Tentacle tentacle : tentacles.m_aTentacles )
		{
			// A nonzero last segment shows the bend has reached the tip.
			assertNotEquals( 0.0f, tentacle.m_fRotZ[(int)tentacle.m_fNumSegments - 1], "the bend ripples to the tip" );
		}
		Show( 0, false, 5 );
		float fScale = sketch.fTentacleMoveScale;
		int iFocus = tentacles.m_iFocus;
		int iKicks = 0;
		do
		{
			Frame( () -> tentacles.Kick(), () -> {} );
			iKicks++;
		}while( tentacles.m_iFocus == iFocus && iKicks < 10 );
		assertNotEquals( iFocus, tentacles.m_iFocus );
		// Each kick flips the sign, so an even count restores the original scale.
		assertEquals( iKicks % 2 == 0 ? fScale : -fScale, sketch.fTentacleMoveScale, "each Kick reverses the spin" );
		float fDistance = tentacles.m_vecFocusPos.dist( tentacles.m_aTentacles[tentacles.m_iFocus].m_vecPos );
		Frames( 10 );
		// Over 10 frames the focus point must close at least 5% of its distance to the new
		// tentacle.
		assertTrue( tentacles.m_vecFocusPos.dist( tentacles.m_aTentacles[tentacles.m_iFocus].m_vecPos ) < fDistance * 0.95f, "the camera eases toward it" );
	}

	@Test
	void CrossesKickGivesTheOrbitANewVelocity() throws Exception
	{
		Show( 1, false, 5 );
		sketch_mar10a.SceneCrosses crosses = (sketch_mar10a.SceneCrosses)sketch.aScenes[1];
		float[] aRotEye = new float[1];
		Frame( () -> {
			crosses.m_fVelocity = 1.0f;
			crosses.Kick();
			aRotEye[0] = crosses.m_fRotEye;
		}, () -> {
			// Even after starting from 1.0, a kick leaves the speed within ±0.025.
			assertTrue( Math.abs( crosses.m_fVelocity ) <= 0.025f );
			// One draw() advances the angle by exactly the new velocity.
			assertEquals( aRotEye[0] + crosses.m_fVelocity, crosses.m_fRotEye, 1e-6f );
		} );
	}

	@Test
	void ParticleBallsLightEmitAndKickJumps() throws Exception
	{
		Show( 2, true, 30 );
		sketch_mar10a.SceneParticles particles = (sketch_mar10a.SceneParticles)sketch.aScenes[2];
		for( sketch_mar10a.Ball ball : particles.m_aBalls )
		{
			assertTrue( ball.m_fRGB > 0, "lit by its band" );
		}
		Show( 2, false, 5 );
		assertTrue( AliveParticles() >= 25, "quiet balls emit" );
		float[] aRotEye = new float[1];
		Frame( () -> {
			aRotEye[0] = particles.m_fRotEye;
			particles.Kick();
		}, () -> assertEquals( aRotEye[0] + 0.5f + particles.m_fVelocity, particles.m_fRotEye, 1e-5f ) );
	}

	@Test
	void TargetsSpawnInARingOf30AndFadeOver100Frames() throws Exception
	{
		// The 101 frames first let any target from an earlier test, living at most 100 frames,
		// fade out.
		Show( 3, false, 101 );
		sketch_mar10a.SceneTargets targets = (sketch_mar10a.SceneTargets)sketch.aScenes[3];
		Frame( () -> {
			for( int i = 0; i < 40; i++ )
			{
				targets.FastKick();
			}
		}, () -> {
			for( sketch_mar10a.Target target : targets.m_aTargets )
			{
				assertTrue( target.m_bActive && target.m_iLife == 99, "30 spawn and each is drawn once; the other 10 hats are dropped" );
			}
		} );
		// With one frame already drawn, 99 more frames use up the rest of each target's life.
		Frames( 99 );
		Frame( () -> targets.FastKick(), () -> {
			int iActive = 0;
			for( sketch_mar10a.Target target : targets.m_aTargets )
			{
				iActive += target.m_bActive ? 1 : 0;
			}
			assertEquals( 1, iActive, "all faded, and a hat spawns again" );
		} );
	}

	@Test
	void DrawSpectrumDrawsTheBandsAsBars() throws Exception
	{
		Show( 3, true, 5 );
		Frame( () -> {}, () -> {
			// Drawing on white after draw() leaves only the spectrum bars in the pixels.
			sketch.background( 255 );
			sketch.strokeWeight( 1 );
			sketch.drawSpectrum();
			sketch.loadPixels();
			// The bar is expected to reach getAvg(30) × 5 pixels above the bottom edge.
			int iToneTop = sketch.height - (int)( sketch.fft.getAvg( 30 ) * 5 );
			assertEquals( 0xff787878, sketch.pixels[( sketch.height - 10 ) * sketch.width + 114], "the tone's bar rises from the bottom" );
			// Three rows below the bar top is still grey, and three rows above it is background
			// white.
			assertEquals( 0xff787878, sketch.pixels[( iToneTop + 3 ) * sketch.width + 114] );
			assertEquals( 0xffffffff, sketch.pixels[( iToneTop - 3 ) * sketch.width + 114] );
			assertEquals( 0xffffffff, sketch.pixels[( sketch.height - 30 ) * sketch.width + 39], "a quiet band's bar stays low" );
		} );
	}
}
