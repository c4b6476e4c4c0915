/*
 * Plays a looping audio file, runs an FFT and a beat detector on each frame's sample buffer, and
 * uses the results to drive one of four 3D scenes. Kick and hat beats go to the current scene's
 * Kick() and FastKick() hooks. A snare starts a Transition, and draw() moves it through two
 * phases: while the transition is active, the scene is swapped for a different random one; while
 * it plays out, the transition keeps drawing until it finishes. The scene objects read the shared
 * fft averages, fTime, the background colour and fTentacleMoveScale. They switch projections
 * through viewManager, which switches between an orthographic screen view and a perspective world
 * view.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import processing.core.PApplet;
import processing.core.PVector;

public class sketch_mar10a extends PApplet {

	//audio stuff
	Minim minim;
	AudioPlayer audioPlayer;
	FFT fft;
	BeatDetect beatDetect;
	/**
	 * Number of linear FFT bands. Cube, Ball and Tentacle choose band indices below this, so valid
	 * indices run from 0 to 127.
	 */
	int iNumAverages = 128;

	//viewing stuff
	ViewManager viewManager;

	//timing stuff
	float fTime = 0.0f;

	//input stuff
	int iMouseDX = 0;
	int iMouseDY = 0;

	//Scene stuff	
	Scene[] aScenes;
	/**
	 * Index into aScenes. After setup, only the transition logic in draw() changes it.
	 */
	int iCurrentScene;
	int iNumScenes = 4;
	
	//Shared resources
	int iBackgroundR = 25;
	/**
	 * These three components, with iBackgroundR, are the colour cleared each frame and also the
	 * colour Target blends toward as it fades, so changing them affects both.
	 */
	int iBackgroundG = 10;
	int iBackgroundB = 0;
	
	//transition stuff
	Transition CurrentTransition;
	/**
	 * These two flags are the two transition phases, and at most one is true at a time: NextScene
	 * sets the first only when both are false, and draw() clears the first when it sets the
	 * second.
	 */
	boolean bTransitionActive;
	boolean bTransitionOutActive;

	public void settings()
	{
		// A 3D renderer is needed for the camera(), box(), sphere() and perspective calls the
		// scenes make.
		size(480, 640, OPENGL );
	}

	public void setup()
	{
		//Audio
		minim = new Minim(this);

		// A buffer of 512 samples is the block analysed each frame; the FFT and BeatDetect below
		// are built with the same size and rate so audioPlayer.mix fits both.
		audioPlayer = minim.loadFile("4mat-(Day01)-Black_Lipstick.mp3", 512);
		audioPlayer.loop();

		fft = new FFT( audioPlayer.bufferSize(), audioPlayer.sampleRate() );
		// Groups the spectrum into iNumAverages equal-width bands, read later with getAvg(0..127).
		fft.linAverages(iNumAverages);
		beatDetect = new BeatDetect( audioPlayer.bufferSize(), audioPlayer.sampleRate() );
		// Sets the time, in milliseconds, the detector waits after a beat before reporting
		// another, which limits how often kicks, hats and scene changes can fire.
		beatDetect.setSensitivity( 300 );

		//viewing
		viewManager = new ViewManager();
		
		//scenes
		aScenes = new Scene[iNumScenes];
		aScenes[0] = new SceneTentacles();
		aScenes[1] = new SceneCrosses();
		aScenes[2] = new SceneParticles();
		aScenes[3] = new SceneTargets();
		// The sketch starts on SceneTargets; later scenes are chosen at random.
		iCurrentScene = 3;
		
		//transition
		bTransitionActive = false;
		bTransitionOutActive = false;
	}

	public void drawSpectrum()
	{
		viewManager.SetViewType( 2 );
		rectMode(CORNERS);
		fill(120);
		stroke(0);

		float fRectWidth = ((width+1) / (float)iNumAverages);

		for(int iIndex = 0; iIndex < fft.avgSize(); iIndex++)
		{
			float rectHeight = fft.getAvg(iIndex) * 5;
			rect( iIndex*fRectWidth, height, (iIndex+1)*fRectWidth, height - rectHeight  );
		}

		box( 50.0f );
	}

	public void draw()
	{

		// Time advances by a fixed 1/60 per frame rather than by measured time, so animation speed
		// follows the real frame rate.
		final float fDeltaTime = 1.0f / 60.0f;
		fTime += fDeltaTime;

		iMouseDX = mouseX - pmouseX;
		iMouseDY = mouseY - pmouseY;

		//audio stuff
		background( iBackgroundR, iBackgroundG, iBackgroundB );

		// Must run before the scene draws, because scene objects read fft.getAvg() for this
		// frame's buffer.
		fft.forward( audioPlayer.mix );
		//Perform beat detection on the samples provided
		beatDetect.detect( audioPlayer.mix );

		// Beat events reach the scene before it draws, so a kick changes this frame's picture.
		if( beatDetect.isKick())
		{
			print( "scene kick\n" );
			aScenes[iCurrentScene].Kick();
		}

		if( beatDetect.isHat() )
		{
			print( "scene fastkick\n" );
			aScenes[iCurrentScene].FastKick();
		}

		// Only requests a transition; NextScene ignores the request while one is already running.
		if( beatDetect.isSnare() )
		{
			print( "scene change\n" );
			NextScene();
		}

		
		//draw current scene
		aScenes[iCurrentScene].Draw();

		//draw transition on top of current scene
		if( bTransitionActive )
		{
			// Drawn after the scene so the transition overlays it.
			CurrentTransition.Draw();
			
			// Once the transition allows it, the next scene is picked and the out phase begins.
			if( CurrentTransition.CanTransition() )
			{
				//start next scene
				int iLastScene = iCurrentScene;
				// Rejects the scene just shown, so the loop needs at least two scenes to end.
				do
				{
					iCurrentScene = (int)random( iNumScenes );
				}while( iCurrentScene == iLastScene );
				
				bTransitionActive = false;
				bTransitionOutActive = true;
				// Start() lets the new scene reset its state; SceneParticles uses it to clear old
				// particles.
				aScenes[iCurrentScene].Start();
			}
		}
		else if( bTransitionOutActive )
		{
			CurrentTransition.Draw();
			
			// The out phase keeps drawing the transition until it reports completion, which frees
			// NextScene to start another.
			if( CurrentTransition.HasTransitioned() )
			{
			  bTransitionOutActive = false;
			}
		}
	}
	
	public void keyPressed()
	{
		if( key == 'k' )
		{
			aScenes[iCurrentScene].Kick();
		}

		if( key == 'h' )
		{
			aScenes[iCurrentScene].FastKick();
		}
		else if( key == 's' )
		{
			NextScene();
		}
	}
	
	public void NextScene()
	{
		// Requests arriving during either transition phase are dropped.
		if( !bTransitionActive && !bTransitionOutActive )
		{
			//start new transition
			int iTran = (int)random( 5 );
			
			// random(5) gives 0 to 4, so TransitionScale and TransitionFill each have a
			// one-in-five chance and the plain Transition covers the other three cases.
			switch( iTran )
			{
			 case 0: CurrentTransition = new TransitionScale(); break;
			 case 1: CurrentTransition = new TransitionFill(); break;

			 default: CurrentTransition = new Transition(); break;
			}

			bTransitionActive = true;
		}
	}

	/**
	 * Base behaviour switches instantly: CanTransition is true on the first frame, and
	 * HasTransitioned ends the out phase on the next.
	 */
	class Transition
	{
		public void Draw()
		{
		}
		
		public boolean CanTransition()
		{
			return true;
		}
		
		public boolean HasTransitioned()
		{
			return true;
		}
	};

	class TransitionFill extends Transition
	{
		/**
		 * Position factor for the black wipe. It is multiplied by 0.8 each frame; the starting
		 * value of 2.0 places the edge at -width, fully off screen to the left.
		 */
		float m_fFill = 2.0f;
		
		/**
		 * Mode 0 covers the screen, mode 1 uncovers it, and mode 2 is finished; the mode drives
		 * both status methods.
		 */
		int m_iMode = 0;
		
		TransitionFill()
		{
			super();
		}
		
		public void Draw()
		{
			switch( m_iMode )
			{
			 case 0:
				viewManager.SetViewType( 2 );
				noStroke();
				fill( 0 );
			
				beginShape( TRIANGLES );
				vertex( 0, 0 );
				// With edge x = width*(1-fill), the first two triangles fill from 0 to the edge,
				// and the third forms a point reaching x = 2*edge at mid-height.
				vertex( width*(1.0f-m_fFill), 0 );
				vertex( 0, height );
				vertex( 0, height );
				vertex( width*(1.0f-m_fFill), 0 );
				vertex( width*(1.0f-m_fFill), height );
				vertex( width*(1.0f-m_fFill), 0 );
				vertex( width*2*(1.0f-m_fFill), height/2 );
				vertex( width*(1.0f-m_fFill), height );
			
				endShape();
				
				m_fFill *= 0.8f;
				
				// Starting from 2.0, 2*0.8^n drops to 0.01 or below after 24 frames, so the screen
				// is black after about 24 frames.
				if( m_fFill <= 0.01f )
				{
				  m_fFill = 1.0f;
				  m_iMode++;
				}
			 break;
			
			 case 1:
				viewManager.SetViewType( 2 );
      			noStroke();
      			fill( 0 );
      			
      			beginShape( TRIANGLES );
      			
      			vertex( width, 0 );
      			// Here the edge starts at x = 0 (fill 1.0) and moves right; black fills from the
      			// edge to the right side, with the point aiming left, so the black area shrinks
      			// off to the right.
      			vertex( width-width*m_fFill, 0 );
      			vertex( width, height );
      			vertex( width, height );
      			vertex( width-width*m_fFill, 0 );
      			vertex( width-width*m_fFill, height );
      			vertex( width-width*m_fFill, 0 );
      			vertex( width-width*2*m_fFill, height/2 );
      			vertex( width-width*m_fFill, height );
      			
      			endShape();

      			m_fFill *= 0.8f;
				
      			// Starting from 1.0, this takes 21 frames to reach mode 2.
      			if( m_fFill <= 0.01f )
      			{
      			  m_fFill = 1.0f;
      			  m_iMode++;
      			}
      		 break;
      		 
      		 default:
      		  break;
			}
		}
		
		public boolean CanTransition()
		{
			// The scene swaps exactly when the screen has gone fully black.
			if( m_iMode == 1 )
			{
				return true;
			}
			
			return false;
		}
		
		public boolean HasTransitioned()
		{
			if( m_iMode == 2 )
			{
				return true;
			}
			
			return false;
		}
	};

	class TransitionScale extends Transition
	{
		/**
		 * Starting stretch factor passed to the view's aspect ratio; it decays to 1.0, where the
		 * view is normal.
		 */
		float m_fScale = 50.0f;
  
		TransitionScale()
		{
			super();
		}
  
		public void Draw()
		{
			// Starting at 50, 50*0.8^n falls to 1 or below after 18 frames; the next frame pins it
			// to exactly 1.0.
			if( m_fScale > 1.0f )
			{
				m_fScale *= 0.8f;
			}
			else
			{
				m_fScale = 1.0f;
			}
			
			// Rebuilds the perspective with the new scale, so the freshly started scene appears
			// squeezed and eases back.
			viewManager.SetSpecialScale( m_fScale );
		}
		
		public boolean CanTransition()
		{
			// The scene swaps on the first frame, and the zoom plays entirely in the out phase.
			return true;
		}
		
		public boolean HasTransitioned()
		{
			// The exact comparison works because Draw assigns exactly 1.0 once decay finishes.
			if( m_fScale == 1.0f )
			{
				return true;
			}
			
			return false;
		}
	};

	/**
	 * Empty hooks, so each scene overrides only the events it reacts to.
	 */
	class Scene
	{
		public void Start(){
		}
		public void Draw(){
		}

		public void Kick(){
		}
		
		public void FastKick(){
		}
	};
	
	class SceneCrosses extends Scene
	{
		int m_iNumCubes = 300;
		Cube[] m_aCubes = new Cube[m_iNumCubes];
		float m_fRotEye;
		float m_fVelocity;

		SceneCrosses()
		{
			super();
			
			for( int i = 0; i < m_iNumCubes; i++ )
			{
				m_aCubes[i] = new Cube();
			}
			
			m_fVelocity = 0.01f;
		}

		public void Draw()
		{
			super.Draw();

			viewManager.SetViewType( 3 );

			// The eye orbits the origin at radius 300; m_fVelocity is the angle step per frame.
			m_fRotEye += m_fVelocity;
			
			// The look-at point circles at radius 200, and its height bobs by ±50.
			float fLookAt = fTime * -0.8f;
			camera( sin( m_fRotEye )*300.0f, 0.0f, cos( m_fRotEye )*300.0f, 
				    sin( fLookAt )*200.0f, sin( fTime * 0.3f )*50.0f, cos( fLookAt )*200.0f, 
				    0.0f, 1.0f, 0.0f );
			
			noStroke();
			
			for( int i = 0; i < m_iNumCubes; i++ )
			{
				m_aCubes[i].Draw();
			}
		}

		public void Kick()
		{
			super.Kick();

			// Each kick picks a new orbit speed, possibly reversing direction.
			m_fVelocity = random( -0.025f, 0.025f );
		}
	};
	
	class Cube
	{
		float m_fDist;
		float m_fAng;
		float m_fY;
		
		int m_iFreq;
		
		float m_fVelocity;
		float m_fDistMod;
		
		Cube()
		{
			m_fDist = random( 1.0f);
			m_fAng = random( TWO_PI );
			
			// The vertical spread narrows with distance: at dist 0.9, y stays within ±20, so outer
			// cubes flatten into a disc.
			m_fY = random( -1.0f, 1.0f ) * ( 1.0f - m_fDist ) * 200.0f;
			
			// dist in [0,1) maps to bands 0..126, so the band also sets the cube's colour ramp in
			// Draw().
			m_iFreq = (int)( m_fDist * (iNumAverages-1) );
			
			m_fVelocity = random( -0.05f, 0.05f );
			m_fDistMod = 0.0f;
		}
		
		public void Draw()
		{
			m_fDistMod += m_fVelocity;
			// Offset swings between 0 and 200 and is added to both x and z, so each cube slides
			// back and forth along a diagonal.
			float fOffset = sin( m_fDistMod ) * 100.0f + 100.0f;
			
			PVector vecPos = new PVector( sin( m_fAng)*m_fDist*1000.0f + fOffset, m_fY, cos( m_fAng)*m_fDist*1000.0f + fOffset );
	  
			// The clamp keeps the solid inner box between 10 and 50, inside the fixed 50-unit
			// outline box.
			float fFreqAmp = constrain( fft.getAvg( m_iFreq ), 2, 10 );
			// For example, band 64 gives 0.5, so the fill is (70, 75, 10) and the outline is (15,
			// 22.5, 50).
			float fColor = (float)m_iFreq / iNumAverages;
			
			noStroke();
			fill( fColor * 140.0f , fColor * 150.0f , fColor * 20.0f );
			
			pushMatrix();
			
			translate( vecPos.x, vecPos.y, vecPos.z );
			
			box( fFreqAmp * 5.0f );
			stroke( fColor * 30.0f , fColor * 45.0f , fColor * 100.0f );
			strokeWeight( 2.0f );
			noFill();
			
			box( 50.0f );
			
			popMatrix();
		}
	};


	class SceneParticles extends Scene
	{
		int m_iNumBalls = 25;
		Ball[] m_aBalls = new Ball[m_iNumBalls];
		float m_fRotEye;
		float m_fVelocity;

		SceneParticles()
		{
			super();
			
			for( int i = 0; i < m_iNumBalls; i++ )
			{
				m_aBalls[i] = new Ball();
			}
			
			m_fVelocity = 0.01f;
		}

		/**
		 * Clears every ball's particles so leftovers from a previous visit do not reappear.
		 */
		public void Start()
		{
			super.Start();
			
			for( int i = 0; i < m_iNumBalls; i++ )
			{
				m_aBalls[i].Reset();
			}
		}

		public void Draw()
		{
			super.Draw();
		
			viewManager.SetViewType( 3 );
			
			m_fRotEye += m_fVelocity;
  
			float fLookAt = fTime * -0.1f;
			camera( sin( m_fRotEye )*300.0f, 0.0f, cos( m_fRotEye )*300.0f, 
				    sin( fLookAt )*200.0f, 0.0f, cos( fLookAt )*200.0f, 
				    0.0f, 1.0f, 0.0f );
			
			noStroke();
  
			for( int i = 0; i < m_iNumBalls; i++ )
			{
				m_aBalls[i].Draw();
			}
		}
	  
		public void Kick()
		{
			super.Kick();

			// A kick jumps the orbit angle by half a radian, a visible camera cut.
			m_fRotEye += 0.5f;
		}
	};

	class Ball
	{
		float m_fDist;
		float m_fAng;
		float m_fY;
		
		int m_iFreq;
		
		float m_fRGB;
		
		ParticleSystem m_ParticleSystem;
		
		Ball()
		{
			m_fDist = random( 1.0f);
			m_fAng = random( TWO_PI );
			
			m_fY = random( -1.0f, 1.0f ) * ( 1.0f - m_fDist ) * 200.0f;
			
			m_iFreq = (int)( m_fDist * (iNumAverages-1) );
			
			m_fRGB = 0.0f;
			
			m_ParticleSystem = new ParticleSystem( 100 );
		}
		
		public void Reset()
		{
			m_ParticleSystem.Reset();
		}

		public void Draw()
		{		
			// Balls lie within radius 300 of a centre shifted by +100 in both x and z.
			PVector vecPos = new PVector( sin( m_fAng)*m_fDist*300.0f + 100.0f, m_fY, cos( m_fAng)*m_fDist*300.0f + 100.0f );
			
			float fFreqAmp = constrain( fft.getAvg( m_iFreq ), 0, 10 );
			
			//smooth the amplitude into a 0..1 colour factor
			m_fRGB = m_fRGB*0.7f + fFreqAmp*0.2f;
			// For a constant amplitude a, the smoothed value settles at 0.2a/0.3: an amplitude of
			// 3 settles near 2, so the clamp holds the colour at full from about 1.5 upward.
			float fRGB = constrain( m_fRGB, 0.0f, 1.0f );
			
			pushMatrix();
			translate( vecPos.x, vecPos.y, vecPos.z );
			
			fill( fRGB * 30.0f, fRGB * 45.0f, fRGB * 100.0f );
			noStroke();
				
			sphere( 20.0f );
			
			popMatrix();
			
			m_ParticleSystem.Draw( vecPos );

			// Quiet bands emit particles, at most one per frame per ball, and only after this
			// frame's particles are drawn.
			if( fFreqAmp < 1.0f )
			{
			  m_ParticleSystem.Spawn( vecPos );
			}
		}
	};

	class ParticleSystem
	{
		int m_iNumParticles;
		Particle[] m_aParticles;
  
		/**
		 * The particle pool is fixed in size; no particles are created after construction.
		 */
		ParticleSystem( int iNumParticles ) 
		{
			m_iNumParticles = iNumParticles;
			m_aParticles = new Particle[ m_iNumParticles ];

			for( int i = 0; i < m_iNumParticles; i++ )
			{
				m_aParticles[i] = new Particle();
			}
		}
  
		public void Reset() 
		{
			for( int i = 0; i < m_iNumParticles; i++ )
			{
				m_aParticles[i].m_bAlive = false;
			}
		}
  
		public void Draw( PVector vecSpawnPos ) 
		{		
			for( int i = 0; i < m_iNumParticles; i++ )
			{
				m_aParticles[i].Draw( vecSpawnPos );
			}
		}
  
		public void Spawn( PVector vecSpawnPos ) 
		{	
			// Revives the first dead particle only; when all are alive, the call does nothing.
			for( int i = 0; i < m_iNumParticles; i++ )
			{
				if( !m_aParticles[i].m_bAlive )
				{
					m_aParticles[i].Spawn( vecSpawnPos );
					break;
				}
			}
		}
	};

	class Particle
	{
		PVector m_vecPos;
		PVector m_vecVelocity;
		float m_fInitialLife;
		float m_fLife;
		
		boolean m_bAlive = false;
  
		public void Spawn( PVector vecSpawnPos ) 
		{		
			m_vecVelocity = new PVector( random( -10.0f, 10.0f ), random( -10.0f, 10.0f ), random( -10.0f, 10.0f ) );
			// Stores the same PVector rather than a copy, so add() below moves it. Ball.Draw
			// creates a new vector each frame and calls Spawn after drawing, so the ball's own
			// position for that frame is already used.
			m_vecPos = vecSpawnPos;
			m_fInitialLife = random( 10.0f, 20.0f );
			m_fLife = m_fInitialLife;
			
			m_bAlive = true;
		}
  
		public void Draw( PVector vecSpawnPos ) 
		{
			if( m_bAlive )
			{
				m_vecPos.add( m_vecVelocity );
				// With damping of 0.75, total travel per axis is bounded by 10/(1-0.75) = 40
				// units.
				m_vecVelocity.mult( 0.75f );
				
				// Width and colour shrink linearly with remaining life: a particle with 16 frames
				// of life is at half width (5) after 8 frames.
				strokeWeight( m_fLife / m_fInitialLife * 10.0f );
				stroke( m_fLife / m_fInitialLife * 140.0f, m_fLife / m_fInitialLife * 150.0f, m_fLife / m_fInitialLife * 20.0f );	
				// Each particle is drawn as a line from its ball's current centre out to the
				// particle.
				line( vecSpawnPos.x, vecSpawnPos.y, vecSpawnPos.z, m_vecPos.x, m_vecPos.y, m_vecPos.z );
				
				m_fLife -= 1.0f;
				
				if( m_fLife <= 0.0f )
				{
					m_bAlive = false;
				}
			}
		}
	};

	class SceneTargets extends Scene
	{
		int m_iNumTargets = 30;
		Target[] m_aTargets = new Target[m_iNumTargets];
		
		/**
		 * Slot for the next spawn; it also marks the oldest slot, since slots are filled in order.
		 */
		int m_iTargetHead;
  
		SceneTargets()
		{
			super();
			
			for( int i = 0; i < m_iNumTargets; i++ )
			{
				m_aTargets[i] = new Target();
			}
			
			m_iTargetHead = 0;
		}

		public void Draw()
		{
			super.Draw();
			
			viewManager.SetViewType( 3 );

			camera( 0, 0, 500.0f, 
				    0, 0, 0, 
				    0, 1, 0 );
			
			noStroke();
			
			// Visits every slot once, from the head slot (the oldest, or empty) round to head-1,
			// oldest first, so newer targets paint over older ones.
			for( int i = 0; i < m_iNumTargets; i++ )
			{
				m_aTargets[(m_iTargetHead + i)%m_iNumTargets].Draw();
			}
			
		}
		
		public void SpawnTarget()
		{
			// When the head slot is still alive, the hit is dropped, so at most 30 targets exist
			// and none is overwritten early.
			if( !m_aTargets[m_iTargetHead].m_bActive )
			{
				m_aTargets[m_iTargetHead].Spawn();
				m_iTargetHead = (m_iTargetHead + 1)%m_iNumTargets;
			}
		}

		public void FastKick()
		{
			super.FastKick();
			
			SpawnTarget();
		}
	};

	class Target
	{
		boolean m_bActive = false;
		int m_iLife;
		float m_fX;
		float m_fY;
		
		//drip
		boolean m_bDripActive;
		int m_iDripTimer;
		float m_fDripX;
		float m_fDripVelocity;
		float m_fDripHeight;
		
		//splats
		int m_iNumSplats;
		PVector[] m_avecSplats;
		
		public void Spawn()
		{
			m_bActive = true;
			m_iLife = 100;
			
			// Positions span the screen's half extents around the origin, which the fixed camera
			// looks at from z = 500.
			m_fX = random( -width/2, width/2 );
			m_fY = random( -height/2, height/2 );
			
			m_bDripActive = false;
			// Frames before the drip starts; the value is 10 to 199.
			m_iDripTimer = (int)random( 10.0f, 200.0f );
			m_fDripX = random( -60.0f, 60.0f );
			m_fDripVelocity = random( 5.0f, 20.0f );
			m_fDripHeight = 0.0f;
			
			// Between 0 and 29 splats; zero leaves only the rings.
			m_iNumSplats = (int)random( 0, 30 );
			m_avecSplats = new PVector[m_iNumSplats];
			
			float fNextX = 0;
			float fNextY = 0;
      
			for( int i = 0; i < m_iNumSplats; i++ )
			{
				// The first splat and, on a coin flip, each later one jump to a new spot within
				// ±100; the others walk ±10 from the previous one, forming clusters. The z value
				// is reused as the dot's diameter.
				if( i==0 || ((int)random( 2 )) == 0 )
				{
					fNextX = random( -100.0f, 100.0f );
					fNextY = random( -100.0f, 100.0f );
				}
				else
				{
					fNextX += random( -10.0f, 10.0f );
					fNextY += random( -10.0f, 10.0f );
				}
				
				m_avecSplats[i] = new PVector( fNextX, fNextY, random( 10.0f ) );
			}
		}

		public void Draw()
		{
			if( !m_bActive )
			{
			  return;
			}
			
			pushMatrix();
			
			// Fade rises from 0 at spawn to 0.99 on the last frame, pushing the target back up to
			// 100 units and blending its colours toward the background. For example, at life 50,
			// red becomes lerp(140, 25, 0.5) = 82.5.
			float fFade = 1.0f - m_iLife / 100.0f;
			
			translate( m_fX, m_fY, -100.0f*fFade );
			
			if( m_bDripActive )
			{
				// The drip grows upward (negative y). With decay of 0.9 its final length
				// approaches 10 times the start speed, that is 50 to 200.
				m_fDripHeight += m_fDripVelocity;
				
				m_fDripVelocity = max( 0, m_fDripVelocity * 0.9f );
				
				strokeWeight( 10.0f );
				stroke( lerp( 140.0f, iBackgroundR, fFade ), lerp( 150.0f, iBackgroundG, fFade ), lerp( 20.0f, iBackgroundB, fFade ) );
				line( m_fDripX, 0.0f, m_fDripX, -m_fDripHeight );
				noStroke();
				fill( lerp( 140.0f, iBackgroundR, fFade ), lerp( 150.0f, iBackgroundG, fFade ), lerp( 20.0f, iBackgroundB, fFade ) );
				ellipse( m_fDripX, -m_fDripHeight, 12.0f, 12.0f );
			}
			else
			{
				// A timer of 100 or more does not run out before the target's life does, so only
				// timers under 100 produce a visible drip.
				m_iDripTimer--;
				
				if( m_iDripTimer == 0 )
				{
					m_bDripActive = true;
				}
			}
			
			fill( lerp( 140.0f, iBackgroundR, fFade ), lerp( 150.0f, iBackgroundG, fFade ), lerp( 20.0f, iBackgroundB, fFade ) );
			
			for( int i = 0; i < m_iNumSplats; i++ )
			{
				ellipse( m_avecSplats[i].x, m_avecSplats[i].y, m_avecSplats[i].z, m_avecSplats[i].z );
			}
			
			boolean bBand = false;
			
			// Draws discs of diameter 150, 120, 90, 60 and 30, largest first so each smaller one
			// paints on top, alternating yellow-green and blue starting with yellow-green.
			for( int i = 150; i >= 30; i -= 30 )
			{
				if( bBand )
				{
					fill( lerp( 30.0f, iBackgroundR, fFade ), lerp( 45.0f, iBackgroundG, fFade ), lerp( 100.0f, iBackgroundB, fFade ) );
				}
				else
				{
					fill( lerp( 140.0f, iBackgroundR, fFade ), lerp( 150.0f, iBackgroundG, fFade ), lerp( 20.0f, iBackgroundB, fFade ) );
				}
				
				bBand = !bBand;
				
				ellipse( 0, 0, i, i );
			}
			
			m_iLife--;
			
			// Each target lasts exactly 100 drawn frames; frames are counted only while the scene
			// is shown.
			if( m_iLife == 0 )
			{
				m_bActive = false;
			}
			
			popMatrix();
		}
	};

	/**
	 * Shared sign for all tentacles' audio response; flipping it reverses which way they curl.
	 */
	float fTentacleMoveScale = 1.0f;

	class SceneTentacles extends Scene
	{
		float m_fRZ = 0.0f;
		int m_iNumTentacles = 30;
		Tentacle[] m_aTentacles = new Tentacle[m_iNumTentacles];

		int m_iFocus;
		PVector m_vecFocusPos;

		SceneTentacles()
		{
		  super();
		  
		  for( int i = 0; i < m_iNumTentacles; i++ )
		  {
			  PVector vecPos = new PVector( random( -1000.0f, 1000.0f ), random( -1000.0f, 1000.0f ), random( -1000.0f, 1000.0f ) );
			  
			  // Each tentacle gets 5 to 9 segments ((int) truncates below 10) and a band from 25
			  // to 127.
			  m_aTentacles[i] = new Tentacle( vecPos, (int)( random( 5.0f, 10.0f ) ), (int)( random( iNumAverages / 5, iNumAverages) ) );
		  }
		  
		  //default focus on a tentacle
		  m_iFocus = 0;
		  // get() copies the vector, so easing the focus below never moves the tentacle itself.
		  m_vecFocusPos = m_aTentacles[0].m_vecPos.get();
		}

		public void Draw()
		{
			super.Draw();
      
			viewManager.SetViewType( 3 );
			
			float fLookAt = fTime * 0.5f;
			
			//update focus position
			PVector vecDelta = m_aTentacles[m_iFocus].m_vecPos.get();
			// The camera target closes 1% of the remaining gap per frame: a gap of 1000 shrinks by
			// 10 on the first frame.
			vecDelta.sub( m_vecFocusPos.get() );
			vecDelta.mult( 0.01f );
			m_vecFocusPos.add( vecDelta );
      
			camera( sin( fLookAt )*500.0f, 0.0f, cos( fLookAt )*500.0f, 
				    m_vecFocusPos.x, m_vecFocusPos.y, m_vecFocusPos.z, 
				    0.0f, 1.0f, 0.0f );
			
			for( int i = 0; i < m_iNumTentacles; i++ )
			{
				m_aTentacles[i].Update();
				m_aTentacles[i].Draw();
			}
		}

		public void Kick()
		{
			super.Kick();
			
			// The new focus may repeat the current one; the camera then eases toward the same
			// tentacle.
			m_iFocus = (int)random( m_iNumTentacles );
			
			fTentacleMoveScale *= -1.0f;
		}
	};

	class Tentacle
	{
		PVector m_vecPos;
		/**
		 * Being a float makes iSegment / m_fNumSegments in Draw() a float division. For 5
		 * segments the sizes are 50, 40, 30, 20, 10; with int division every segment would be 50.
		 */
		float m_fNumSegments;

		float m_fRootRotZ;
		float[] m_fRotZ;

		int m_iFreq;
		
		Tentacle( PVector vecPos, int iNumSegments, int iFreq )
		{
			m_vecPos = vecPos;
			m_fNumSegments = iNumSegments;
			
			m_fRootRotZ = 0;
			m_fRotZ = new float[iNumSegments];
			
			for( int i = 0; i < m_fNumSegments; i++ )
			{
				m_fRotZ[i] = 0;
			}
			
			m_iFreq = iFreq;
		}
		
		public void Update() 
		{
			// Root rotation accumulates 0.1 times the band amplitude each frame, signed by the
			// shared scale, so a loud band keeps the whole tentacle spinning.
			float fFreqAmp = fft.getAvg( m_iFreq ) * 0.5f * fTentacleMoveScale;
			
			m_fRootRotZ = m_fRootRotZ + fFreqAmp * 0.2f;

			// Segment 0 settles at -1.5 times the amplitude. Each later segment reads its
			// predecessor's updated value and settles at 1.5 times it, so bending grows toward the
			// tip until Draw clamps it to ±0.5.
			m_fRotZ[0] = 0.8f * m_fRotZ[0] - 0.3f * fFreqAmp;
			for( int i = 1; i < m_fNumSegments; i++ ) 
			{
				m_fRotZ[i] = 0.8f * m_fRotZ[i] + 0.3f * m_fRotZ[i-1];
			}
		}

		public void Draw()     
		{        
			pushMatrix();
	  
			translate( m_vecPos.x, m_vecPos.y, m_vecPos.z );
			rotateZ( m_fRootRotZ );
			strokeWeight( 5.0f );
			stroke( 140.0f, 150.0f, 20.0f );
			fill( 30.0f, 45.0f, 100.0f );
			
			box( 50.0f );
	  
			// Five arms share the root, each turned 72 degrees (2π/5) from the previous; push/pop
			// per arm keeps their transforms separate.
			for( int i = 0; i < 5; i++ ) 
			{
				pushMatrix();
				
				for( int iSegment = 0; iSegment < m_fNumSegments; iSegment++ ) 
				{
					float fSize = (1.0f - iSegment / m_fNumSegments) * 50.0f;
					// Translations and rotations compound along the arm, so each segment bends
					// relative to the one before; the factor 1.2 leaves a 20% gap between
					// segments.
					translate( fSize * 1.2f, 0, 0 );
					rotateZ( max( min(0.5f, m_fRotZ[iSegment]), -0.5f ) );
					box( fSize );
				}
				
				popMatrix();
				rotateZ( 2 * PI/5 );
			}
			
			popMatrix();
		}
	};

	class ViewManager
	{
		/**
		 * Starting at -1 ensures the constructor's first SetViewType call applies a projection.
		 */
		int m_iViewType = -1;
		
		float m_fFov = PI/3.0f;
		float m_fSpecialScale = 1.0f;
		
		ViewManager()
		{
		  SetViewType( 2 );
		}
		
		/**
		 * Only changes in type reset the projection, so the per-frame calls from scenes are cheap.
		 * A transition that switches to 2 forces the next frame's 3 to rebuild the perspective.
		 */
		public void SetViewType( int iViewType )
		{
			//only do anything if viewtype changed
			if( m_iViewType != iViewType )
			{
				m_iViewType = iViewType;
				
				//screenspace
				if( m_iViewType == 2 )
				{
					ortho( 0.0f, width, -height, 0.0f, -10.0f, 10.0f );
					// Clears any camera() set by a scene so screen-space drawing uses plain pixel
					// coordinates.
					resetMatrix();
				}
				//world space
				else if( m_iViewType == 3 )
				{
					// The special scale divides the aspect ratio: at 50, the 480x640 window gives
					// 0.015 instead of 0.75.
					perspective( -m_fFov, parseFloat(width)/m_fSpecialScale / parseFloat( height ), 10.0f, 5000.0f);
				}
				else
				{
					print("Unknown view type: " + iViewType);
				}
			}
		}
		
		public void SetSpecialScale( float fSpecialScale )
		{
			m_fSpecialScale = fSpecialScale;
			
			//reset view type
			if( m_iViewType == 3 )
			{
				// Clearing the cached type forces the perspective to be rebuilt with the new
				// scale; in screen view the stored scale applies the next time view 3 is set.
				m_iViewType = -1;
				SetViewType( 3 );
			}
		}
	};


	static public void main(String[] args)
	{
		// Starts the Processing runtime with this sketch class and a window background colour.
		PApplet.main(new String[] { "--bgcolor=#ECE9D8", "sketch_mar10a" });
	}
}
