package com.evdadex.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evdadex.common.Gyroscope;
import com.evdadex.common.OnSwipeListener;
import com.evdadex.common.ShareData;
import com.evdadex.common.api.NomenclatureServer;
import com.evdadex.common.tools.BitmapLoader;

import java.io.Serializable;

public class ItemDetailsImages extends ItemDetailsFrame {
	
	public ItemDetailsImages() {
		layoutId = R.layout.activity_item_details_images;
	}
	
	/********************************************************************************
	 * Variables de clase
	 * 
	 */
	
	private Gyroscope mGyroscope;
	
	private Interpolator animationAccelInter;

	private Interpolator animationDecelInter;

	private Animation animationFadeIn;

	private Animation animationFadeOut;

	private Animation animationRotateLeft;

	private Animation animationRotateRight;

	private ImageView currentImage;

	private ImageView image1;

	private ImageView image2;

	private boolean inTransition;

	// Si está "true" hace la transición suavizada de una imagen a la otra
	private boolean smooth = true;
	
	private SideView[] sideView = null;

	private String[] viewNames = { "F", "R", "B", "L", "T", "U" };

	private Bitmap[] rawImages = null;
	
	// Zoom para que el item se vea completo en el contenedor
	// Se calcula y fija cuando se muestra una imagen nueva
	private float screenZoom = 1f;
	
	// Zoom de usuario. Al iniciar siempre es 1 (x1)
	// Se va incrementando (x1.5) con cada doble-click hasta superar (x4).
	// Entonces toma el valor (x1) y a partir de ahí sigue con (x1.5)
	private float userZoom = 1f;

	private int[] angle3D = null;
	
	// Indicador rotatorio
	private View progressBar = null;

	// Imagen que indica el progreso de carga
	private ImageView progressImg = null;

	// Capa con las imagennes
	private View scroller = null;
	
	// Si está pausada la pestaña independientemente de si está visible
	private boolean paused = true;
	
	// Si se han mostrado las imagenes correctamente
	private boolean initialized = false;
	
	// Item cuyas imagenes se están mostrando o se intenta mostrar
	private String currentItemId = null;
	
	// Tamaño solicitado para las imagenes
	private int currentRequestedSize = 0;
	
	// Parámetro para DisplayItem. Almacena aquí las peticiones de mostrar
	// imagenes si la pestaña se cargó pero no fue visible en el momento.
	// Así se pueden hacer peticiones de pre-carga cuando está dormida
	// y se despierta cuando se hace visible.
	private String pendingID = null;
	
	/**
	 * One cube face holds its bitmap and its quarter turns; the scale stays 1.
	 */
	class SideView {
		private Bitmap image;
		private int rotation; // 0 = 0deg, 1 = 90deg, 2 = 180deg, .. 3 = 270deg
		private int scale;
		
		public SideView( Bitmap image, int rotation ) {
			this.image = image;
			this.rotation = rotation; // 0 = 0deg, 1 = 90deg, 2 = 180deg, .. 3 = 270deg
			this.scale = 1;
		}
		
		public SideView( Bitmap image ) {
			this(image, 0);
		}
		
		public void rotate( boolean clockwise ) {
			// Adding 5 or 3 keeps the operand non-negative, so the result stays in 0..3. From 0
			// anticlockwise gives 3, and from 3 clockwise gives 0.
			this.rotation = (this.rotation + (clockwise ? 5 : 3)) % 4; // (+ 5) <=> (- 3)
		}
		
		public Bitmap getImage() {
			return image;
		}
		
		public int getRotation() {
			return rotation;
		}
		
		public int getDisplayWidth() {
			// Odd quarter turns swap the sides: a 200x100 bitmap at rotation 1 displays 100 wide
			// and 200 high.
			return (image != null ? (getRotation() % 2 == 0 ? image.getWidth() : image.getHeight()) * scale  : 0); 
		}
		
		public int getDisplayHeight() {
			return (image != null ? (getRotation() % 2 == 0 ? image.getHeight() : image.getWidth()) * scale : 0); 
		}
		
		public synchronized int getScale() {
			return scale;
		}
	}

	/********************************************************************************
	 * Escucha cuando la transición ha terminado
	 * 
	 */

	Animation.AnimationListener animationOutListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			synchronized (ItemDetailsImages.this) {
				endTransition();
			}
		}
	};

	/********************************************************************************
	 * Escucha cuando la nueva imagen aparecio completamente
	 * 
	 */

	Animation.AnimationListener animationInListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	/********************************************************************************
	 * Eventos de la vida del fragment
	 * 
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		animationAccelInter = new AccelerateInterpolator(0.8761f);
		animationDecelInter = new DecelerateInterpolator(0.8761f);
		
		animationFadeIn = new AlphaAnimation(0f, 1f);
		animationFadeOut = new AlphaAnimation(1f, 0f);
		
		animationFadeIn.setAnimationListener(animationInListener);
		animationFadeOut.setAnimationListener(animationOutListener);		
		
		// The sides are turned before the animation plays. The view therefore starts at the old
		// orientation, -90 degrees after a clockwise step, and settles at 0 over 200 ms.
		animationRotateLeft = new RotateAnimation(-90f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animationRotateRight = new RotateAnimation(90f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animationRotateLeft.setDuration(200);
		animationRotateRight.setDuration(200);
		
		animationRotateLeft.setInterpolator(new DecelerateInterpolator());
		animationRotateRight.setInterpolator(new DecelerateInterpolator());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		image1 = ((ImageView) view.findViewById(R.id.image1));
		image2 = ((ImageView) view.findViewById(R.id.image2));
		progressBar = ((ProgressBar) view.findViewById(R.id.progressBar));
		progressImg = ((ImageView) view.findViewById(R.id.progressImg));
		scroller = view.findViewById(R.id.layout);
		
		currentImage = image1;
		inTransition = false;
		
		// Por separado para cuando se restaure la instancia no se pierda el estado
		initialized = false;
		angle3D = null;
		pendingID = null;
		
		screenZoom = 1f;
		
		view.findViewById(R.id.layout).setOnTouchListener(new ImageTouchListener(view.getContext()));

		initGyro(view.getContext());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		onOffGyro();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		onOffGyro();
	}

	@Override
    public void onFragmentVisible( boolean visible ) {
		super.onFragmentVisible(visible);

		if( visible && pendingID != null ) {
			DisplayItem(pendingID);
			pendingID = null;
		}
		onOffGyro();
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The views drop their bitmaps here; the bitmaps themselves are recycled in onDestroy
        // through clearViews.
        image1.setImageBitmap(null);
        image2.setImageBitmap(null);
        currentImage = null;
        image1 = null;
        image2 = null;
        progressBar = null;
        progressImg = null;
        scroller = null;
    }

	@Override
	public void onDestroy() {
		clearViews();
		super.onDestroy();
	}

	/********************************************************************************
	 * Control desde el exterior
	 * 
	 */

	@Override
	public void DisplayItem(String ID, Serializable[] data, Serializable[] labels, String imageURL, String idType) {
		// Solo se muestran imagenes para códigos UPC
		if( !idType.equals("UPC") ) ID = null;
		
		// Requests made while hidden are kept in pendingID and replayed by onFragmentVisible. A
		// later request replaces an earlier one.
		if (pageVisible) DisplayItem(ID);
		else pendingID = ID;
	}

	/********************************************************************************
	 * Comunicación con Menu
	 * 
	 */
	
	@Override
	protected void onMenu( ShareData share ) {
		if( sideView == null ) return;
		if( sideView.length == 0 ) return;
		
		// A share object is reused only if it holds one image per side; otherwise a new one is
		// built and kept in shareData.
		if( share != null && sideView.length != share.getImageCount() ) share = null;
		if( share == null ) {
			share = new ShareData();
			share.setTitle("Item Images");
			for( SideView view : sideView ) share.addImage(view.getImage());
			this.shareData = share;
		}
		
		super.onMenu(share);
	}

	/********************************************************************************
	 * Cargar las imagenes y mostrarlas
	 * 
	 */

	private void DisplayItem(final String ID) {
		if( currentImage == null )  return;
		
		// Se pospone para esperar a que los elementos de la vista
		// estén completamente creados
		currentImage.post(new Runnable() {
			@Override
			public void run() {
				LoadImages(ID);
			}
		});
	}

	/********************************************************************************
	 * Cargar las imagenes y mostrarlas
	 * 
	 */

	public void LoadImages(String itemId) {
		if( currentImage == null )  return;
		
		// Dimension menor del contenedor
        int edge = Math.min(currentImage.getWidth(), currentImage.getHeight());

		// Si se hizo menu para mostrar un item, hay que finalizar la transición
		if( inTransition ) {
			cancelTransition();
		}
		
		// Como los pasos de abajo toman algo de tiempo hay que poner en falso esto aquí
		initialized = false;

        // The else-if belongs to the inner if. Sides are reused only after a finished load, when
        // rawImages is null, and only if the earlier size is at least half the new edge. Loaded at
        // 400, an edge of 700 reuses them and an edge of 900 downloads again.
        if( sideView != null && rawImages == null ) // Solo si fueron creadas
            if( currentItemId == null && itemId == null ) { // No hay item
                initDisplay(sideView.length);
                return;
            }
            else if( currentItemId != null && currentItemId.equals(itemId) && currentRequestedSize >= 0.5 * edge ) { // Ya están cargadas, no las vuelve a descargar
                initDisplay(sideView.length);
                return;
            }

		clearViews();
        currentItemId = itemId;
        currentRequestedSize = edge;
		
		if( itemId != null ) {
            progressImg.getDrawable().setLevel(0);
            progressImg.setVisibility(View.VISIBLE);
            
            progressBar.setVisibility(View.VISIBLE);
            
            scroller.setVisibility(View.INVISIBLE);
            
			final int[] counter = new int[viewNames.length];
			rawImages = new Bitmap[viewNames.length];
			for( int idx = 0; idx < rawImages.length; idx++ ) {
				// The identity hash of the fresh array tags every request of this load. A later
				// load replaces the array, so callbacks from an earlier load fail the check in
				// ImageLoded and are dropped.
				final int taskId = rawImages.hashCode();
				LoadImage(taskId, idx, itemId, viewNames[idx], counter, edge);
			}
		}
		else {
			initViews(null, viewNames.length);
		}
	}

	private void LoadImage(final int taskId, final int idx, String ID, String view, final int[] counter, final int size) {
		try {
			BitmapLoader.loadBitmap(getActivity(), NomenclatureServer.GetUPCImagesURL(ID, view, -size, null), idx, 0, new BitmapLoader.DownloadCompleteListener() {
				@Override
				public void done( Bitmap image ) {
					ImageLoded(image, taskId, idx, counter);
				}
			} );
		}
		catch( Exception e ) {
            // A request that throws is recorded as a failed side, so the tally still moves.
            ImageLoded(null, taskId, idx, counter);
		}
	}

	private void ImageLoded(Bitmap image, int taskId, int idx, int[] counter) {
        synchronized( counter ) {
            if( rawImages == null ) return;
            if( taskId != rawImages.hashCode() ) return;

			rawImages[idx] = image;
			// A failure adds 1 and a success adds 2, so a side counts as loaded only once its
			// image has arrived. Count is therefore the number of sides received, 0 to 6.
			counter[idx] += (image == null ? 1 : 2);
			
			int count = 0;
			for( int i = 0; i < counter.length; i++ ) {
				if( counter[i] >= 2 ) count++;
			}
			
			// Each arriving image rebuilds all sides from what is in hand, so the front can appear
			// before the others finish.
			if( image != null || count == counter.length ) { // Si me llegan todas al mismo tiempo, evita regenerar las imagenes
				initViews(rawImages, count);
			}
			
			if( count == counter.length ) {
				for( int i = 0; i < rawImages.length; i++ ) {
					// No recicla las imagenes copiadas a las áreas visibles
					if( rawImages[i] != null && (sideView == null || rawImages[i] != sideView[i].getImage()) ) rawImages[i].recycle();
				}
				rawImages = null;
			}
		}
	}
	
	/********************************************************************************
	 * Crea el conjunto de imagenes y las muestra
	 * 
	 */
	
	private void initViews( Bitmap[] images, final int count ) {
		// This is cleared first so any failure below leaves no sides, which initDisplay shows as
		// empty.
		sideView = null;
		
		// Si no se pudo reservar la memoria dejamos la vista en blanco
		try {
			if( images != null ) {
				images = normalizeImages(images);
				sideView = new SideView[viewNames.length];
				for( int i = 0; i < sideView.length; i++ ) sideView[i] = new SideView(images[i]);
				
				// Si no tenemos imagen frontal, rotamos todas para buscar un lado que si lo tenga
				if( sideView[0].getImage() == null ) scrollSides(true, true);
				
				// Cuando todo se cargó correctamente avisamos de la posibilidad de interactuar con el panel
				if( count == sideView.length && sideView[0].getImage() != null && currentImage != null ) {
					// The help appears half a second later, and only after all six sides loaded
					// with a front image.
					currentImage.postDelayed(new Runnable() {
						@Override
						public void run() {
							ShowImageHelp(true);
						}
					}, 500);
				}
			}
		}
		catch( Exception e ) {
			sideView = null;
		}
		
		if( currentImage != null ) {
			// Posted so initDisplay runs on the UI thread after the current work.
			currentImage.post(new Runnable() {
				@Override
				public void run() {
					initDisplay(count);
				}
			});
		}
	}

	/********************************************************************************
	 * Borra todas las imagenes
	 * 
	 */
	
	private void clearViews() {
		if( sideView != null ) {
			for( int i = 0; i < sideView.length; i++ ) {
				if( sideView[i] != null && sideView[i].getImage() != null ) {
					try {
						sideView[i].getImage().recycle();
					}
					catch( Exception e ) {
					}
				}
			}
		}
		sideView = null;
		
		if( rawImages != null ) {
			for( int i = 0; i < rawImages.length; i++ ) {
				try {
					// Empty slots throw here and are skipped by the catch.
					rawImages[i].recycle();
				}
				catch( Exception e ) {
				}
			}
		}
		rawImages = null;

		System.gc();
	}
	
	/********************************************************************************
	 * Mostrar resultados
	 * 
	 */
	
	private void initDisplay( int count ) {
		if( currentImage == null )  return;
		
		angle3D = null;
		
		//
		// Calcula el zoom para que se vea completa dentro del contenedor
		//
		if( sideView != null ) {
			int edge = Math.min(currentImage.getWidth(), currentImage.getHeight());
			
			// Dimension mayor de los lados de la imagen
			int objectEdge = 0;
			for( int i = 0; i < sideView.length; i++ ) {
				if( sideView[i].getImage() != null ) objectEdge = Math.max(objectEdge, Math.max(sideView[i].getImage().getWidth(), sideView[i].getImage().getHeight()));
			}
			
			// The fit factor uses the largest bitmap edge of any side, so every side fits whatever
			// its rotation. An edge of 600 with a 1200 side gives 0.5.
			screenZoom = (objectEdge != 0) ? ((float) edge) / objectEdge : 1f;
		}
		else {
			screenZoom = 1f;
		}
		
		displayView( currentImage );
		currentImage.bringToFront();
		currentImage.setVisibility(View.VISIBLE);
		
		// Gestures, zoom, gyro and help all wait for this flag.
		initialized = (sideView != null);
		
		// Si todo conectó bien habilita el pan y los mensajes
		scroller.setVisibility((initialized ? View.VISIBLE : View.INVISIBLE));
		
        // The level is the number of sides loaded so far. The indicators hide only when all six
        // have arrived.
        progressImg.getDrawable().setLevel(count);

		// Terminó
		if( count == viewNames.length ) {
			progressBar.setVisibility(View.INVISIBLE);
			progressImg.setVisibility(View.INVISIBLE);
		}
	}
	
	private Bitmap[] normalizeImages( Bitmap[] images ) {
		// Tienen que ser las seis: Front, Right, Back, Left, Top y Bottom
		if( images.length < 6 ) return null;
		
		// Front width comes from a face sharing that edge (front, back, top, bottom), and height
		// from front, back, right or left. With none of them present it is 0.
		int frontWidth = (
			images[0] != null ? images[0].getWidth() : (
			images[2] != null ? images[2].getWidth() : (
			images[4] != null ? images[4].getWidth() : (
			images[5] != null ? images[5].getWidth() : ( 0
			)))));

		int frontHeight = (
			images[0] != null ? images[0].getHeight() : (
			images[2] != null ? images[2].getHeight() : (
			images[1] != null ? images[1].getHeight() : (
			images[3] != null ? images[3].getHeight() : ( 0
			)))));
		
		// Side depth keeps the aspect of the first side found. At front height 600, a 200x400
		// right side gives 600*200/400 = 300. Top and bottom use their height over width at front
		// width instead. Integer division truncates.
		int sideWidth = (
			images[1] != null ? (frontHeight * images[1].getWidth() / images[1].getHeight()) : (
			images[3] != null ? (frontHeight * images[3].getWidth() / images[3].getHeight()) : (
			images[4] != null ? (frontWidth * images[4].getHeight() / images[4].getWidth()) : (
			images[5] != null ? (frontWidth * images[5].getHeight() / images[5].getWidth()) : ( 0
			)))));
		
		// Front and back become frontWidth by frontHeight, and left and right become sideWidth by
		// frontHeight, so all four meet at the same height.
		Bitmap[] imageOut = { 
			(images[0] == null ? null : Bitmap.createScaledBitmap(images[0], frontWidth, frontHeight, true)),
			(images[1] == null ? null : Bitmap.createScaledBitmap(images[1], sideWidth, frontHeight, true)),
			(images[2] == null ? null : Bitmap.createScaledBitmap(images[2], frontWidth, frontHeight, true)),
			(images[3] == null ? null : Bitmap.createScaledBitmap(images[3], sideWidth, frontHeight, true)),
			null, null
		};

		Matrix r = null;
		for( int i = 4; i < 6; i++ ) {
			if( images[i] != null ) {
				// Las cenitales siempre pueden ser rotadas, asegura que cojan las horizontales
				// aunque sea a costa de estirarlas...
				if( (frontWidth > sideWidth * 2 && images[i].getWidth() < images[i].getHeight()) ||
					(sideWidth > frontWidth * 2 && images[i].getWidth() > images[i].getHeight()) ) {
					if( r == null ) {
						r = new Matrix();
						r.postRotate(-90);
					}
					// This replaces the entry in the caller's array, so later recycling of that
					// array sees the rotated copy instead of the downloaded bitmap.
					images[i] = Bitmap.createBitmap(images[i], 0, 0, images[i].getWidth(), images[i].getHeight(), r, false);
				}
				// Top and bottom become frontWidth by sideWidth, matching the front's width and
				// the sides' depth.
				imageOut[i] = Bitmap.createScaledBitmap(images[i], frontWidth, sideWidth, true);
			}
			else {
				imageOut[i] = null;
			}
		}
		
		return imageOut;
	}
	
	/********************************************************************************
	 * Rotación y transiciones
	 * 
	 */
	
	private void scrollSidesOnce( boolean vertical, boolean lefttoright ) {
		if( vertical ) {
			if( lefttoright ) {
				scrollImage(0, 1, 2, 3);
			} else {
				scrollImage(0, 3, 2, 1);
			}
			sideView[4].rotate( lefttoright ); // Visto del derecho la cara de arriba rota igual que yo
			sideView[5].rotate(!lefttoright); // Visto del revés la cara de abajo rota al revés que yo (mis rotaciones son visto de frente)
		}
		else {
			if( lefttoright ) {
				scrollImage(0, 5, 2, 4);
			} else {
				scrollImage(0, 4, 2, 5);
			}
			sideView[2].rotate(true); // Va de frente gira dos veces
			sideView[2].rotate(true);
			if( lefttoright ) {
				sideView[5].rotate(true); // Ya dí dos giros y se inviertió, ahora va pa' debajo
				sideView[5].rotate(true);
			} else {
				sideView[4].rotate(true); // Si desde arriba voy hacia atras quiere decir que son de arriba
				sideView[4].rotate(true);
			}
			sideView[1].rotate( lefttoright); // Desde el frente la cara derecha va igual que yo
			sideView[3].rotate(!lefttoright); // Desde atras la cara derecha va al revés que yo (mis rotaciones son visto de frente)
		}
	}

	private void scrollSides( boolean vertically, boolean lefttoright ) {
		if( sideView == null )  return;
		
		scrollSidesOnce(vertically, lefttoright);
		
		// Si el lado frontal no tiene imagen, sigue girando en el mismo sentido
		// y después en el contrario hasta encontrar un lado que la tenga
		for( int i = 0; i < 3 && sideView[0].getImage() == null; i++) {
			scrollSidesOnce(vertically, lefttoright);
		}
		for( int i = 0; i < 4 && sideView[0].getImage() == null; i++) {
			scrollSidesOnce(vertically, !lefttoright);
		}
	}
	
	private void rotateSides( boolean lefttoright ) {
		if( sideView == null )  return;
		
		if( lefttoright ) {
			scrollImage(1, 4, 3, 5);
		} else {
			scrollImage(1, 5, 3, 4);
		}
		for( int i = 0; i < 6; i++ ) {
			sideView[i].rotate( lefttoright );
		}
		// Together with the loop, the back turns three quarters, which equals one quarter the
		// other way: clockwise from 0 it ends at 3.
		sideView[2].rotate(lefttoright); // La cara trasera se ve del revés, gira en sentido contrario
		sideView[2].rotate(lefttoright);
	}
	
	/**
	 * This shifts four slots: k1 takes k2's side, k2 takes k3's, k3 takes k4's and k4 takes k1's.
	 * With (0, 1, 2, 3) the right side comes to the front.
	 */
	private void scrollImage( int k1, int k2, int k3, int k4 ) {
		SideView t = sideView[k1];
		sideView[k1] = sideView[k2];
		sideView[k2] = sideView[k3];
		sideView[k3] = sideView[k4];
		sideView[k4] = t;
	}
	
	private void displayView( ImageView view ) {
		if( sideView != null && sideView[0].getImage() != null ) {
			float scale = screenZoom * userZoom * sideView[0].getScale();
			int rotation = sideView[0].getRotation();
			float width = sideView[0].getImage().getWidth();
			float height = sideView[0].getImage().getHeight();
			Matrix matrix = new Matrix();
			
			// Siempre en este orden:
			//   Primero rotated
			//   Después scale
			//   Por último, translate para acomodar en el centro de la vista
			
			if( rotation != 0 ) matrix.postRotate(90 * rotation, width / 2, height / 2);
			// Rotation is about the bitmap centre and scale about the origin, so the centre lands
			// at half the scaled size and the translate moves it to the view centre. A 400x200
			// bitmap at scale 1.5 in an 800x600 view shifts by 100 and 150.
			if( scale != 1 ) matrix.postScale(scale, scale, 0, 0);
			matrix.postTranslate((view.getWidth() - width * scale) / 2, (view.getHeight() - height * scale) / 2);
			
			view.setImageMatrix(matrix);
			view.setImageBitmap(sideView[0].getImage());
		}
		else {
			view.setImageBitmap(null);
			view.setImageMatrix(null);
		}
	}

	protected synchronized void doRotation( int pixels ) {
		if( !initialized )  return;
		if( inTransition ) {
			cancelTransition();
		}
		
		rotateSides(pixels > 0);
		// Past 90 pixels the turn is a half turn, though the animation still shows one quarter.
		if( Math.abs(pixels) > 90 ) rotateSides(pixels > 0);
		startTransition(pixels > 0);
	}
	
	protected synchronized void doSwipe( int dist, boolean vertically ) {
		if( !initialized )  return;
		if( inTransition ) {
			cancelTransition();
		}
		
		// A swipe applies one cube step per unit of dist, in the direction of its sign. A dist of
		// 0 still starts a transition.
		boolean lefttoright = dist <= 0;
		while( dist != 0 ) {
			scrollSides(vertically, lefttoright);
			dist += (lefttoright ? +1 : -1);
		}
		
		startTransition(vertically, lefttoright);
	}

	protected void doZoom() {
		if( currentImage == null )  return;
		if( !initialized )  return;
		
		// Taps give 1, 1.5, 2.25, 3.375 and 5.0625, and the next tap returns to 1.
		userZoom = (userZoom < 4) ? (float) (userZoom * 1.5) : 1;
		displayView(currentImage);
	}
	
	protected void doGyroRotation( float[] deltaRotationVector ) {
		Activity activity = getActivity();
		if( activity == null ) return;
		
		if( !initialized )  return;
		
		// Prepara los 3 ejes en grados
		//
		int[] deg = new int[3]; // 0 = X, 1 = Y, 2 = Z
		for( int i = 0; i < 3; i++ ) {
			// This converts radians to degrees (180/pi): 0.5 rad becomes 29.
			deg[i] = Math.round(deltaRotationVector[i] * 57.29578f);
		}
		
		// Si la pantalla está rotada compenza el eje X y Y
		//
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int t = deg[0];
		// X and Y are swapped and negated so they follow the screen axes in every display
		// rotation.
		switch( rotation ) {
			case Surface.ROTATION_0:
				break;
			case Surface.ROTATION_90:
				deg[0] = -deg[1];
				deg[1] = t;
				break;
			case Surface.ROTATION_180:
				deg[0] = -t;
				deg[1] = -deg[1];
				break;
			case Surface.ROTATION_270:
				deg[0] = deg[1];
				deg[1] = -t;
				break;
			default:
				deg[1] = t;
				break;
		}
		
		// Revisa si se ha rotado lo suficiente, y lo redondea a pasos de 45deg
		//
		int[] gir = { 0, 0, 0 };
		if( angle3D == null ) {
			// The first reading after a reset becomes the reference. A touch gesture sets angle3D
			// to null to start a new one.
			angle3D = deg;
		}
		else {
			for( int i = 0; i < 3; i++ ) {
				// The difference is wrapped to -180..180, and only more than 30 degrees counts,
				// rounded to 45-degree steps. The reference moves by the steps taken, so the
				// remainder carries over: 50 gives one step and leaves 5, and 100 gives two.
				int dist = deg[i] - angle3D[i];
				while( dist >  +180 ) dist -= 360;
				while( dist < -180 ) dist += 360;
				
				// Ignora angulos muy pequeños - revisar los valores por eje, igual no hace falta
				if( Math.abs(dist) > 30 ) gir[i] = Math.round(((float) dist) / 45);
				
				angle3D[i] += gir[i] * 45;
			}
		}
		
		// Solo los ejes X e Y provocan desplazamientos
		//
		for( int i = 0; i < 2; i++ ) {
			// X turns make horizontal swipes and Y turns make vertical ones; Z is ignored.
			if( gir[i] != 0 ) doSwipe(gir[i], (i==1));
		}
		
		return;
	}
	
	/********************************************************************************
	 * Gira la imagen actual con una animación de rotación
	 * 
	 */

	protected void startTransition(boolean lefttoright) {
		if( currentImage == null )  return;

		displayView( currentImage );
		currentImage.startAnimation(lefttoright ? animationRotateLeft : animationRotateRight);
	}
	
	
	/********************************************************************************
	 * Dos imagenes alternadas, cada una muestra una imagen, mientras la que está
	 * arriba desaparece, la de debajo cambia de imagen y aparece.
	 * Al terminar hay que finalizar la transición
	 * 
	 */
	
	protected void startTransition(boolean vertically, boolean lefttoright) {
		if( currentImage == null )  return;

		// The two views alternate: the one not currently shown receives the new front.
		ImageView newImage = (currentImage.getId() == image1.getId() ? image2 : image1);
		displayView( newImage );
		if( smooth && newImage.getDrawable() != null && sideView != null ) {
			inTransition = true;
			
			// This is the on-screen size of the outgoing side. At multiples of 90 degrees either
			// the scale or the skew entry is zero, so the absolute sum is the zoom. At 90 degrees
			// and zoom 0.5, MSCALE_X is 0 and MSKEW_X is -0.5, giving 0.5 with width and height
			// swapped.
			float nowOW = currentImage.getDrawable().getBounds().width();
			float nowOH = currentImage.getDrawable().getBounds().height();
			
			Matrix matrix = currentImage.getImageMatrix();
			if( matrix != null ) {
				float[] m = new float[9];
				matrix.getValues(m);
				// Sin escala en X la imagen está girada 90deg, se intercambian ancho y alto
				if( m[Matrix.MSCALE_X] == 0 ) {
					float aux = nowOW;
					nowOW = nowOH;
					nowOH = aux;
				}
				nowOW *= Math.abs(m[Matrix.MSCALE_X] + m[Matrix.MSKEW_X]);
				nowOH *= Math.abs(m[Matrix.MSCALE_X] + m[Matrix.MSKEW_X]);
			}
			
			// The incoming size uses display dimensions, which already swap for odd rotations.
			float newOW = sideView[0].getDisplayWidth() * screenZoom * userZoom;
			float newOH = sideView[0].getDisplayHeight() * screenZoom * userZoom;
			
			float nowFW = nowOW / newOW;
			// Si ambas imagenes tienen casi el mismo tamaño no hace falta escalar
			boolean samePlan =
				(Math.abs(1f - (nowOW / newOW)) < 0.1 && Math.abs(1f - (nowOH / newOH)) < 0.1) ?
				true : false;
				
			AnimationSet in_anim = new AnimationSet(true);
			AnimationSet out_anim = new AnimationSet(true);
			ScaleAnimation in_scale, out_scale;
			
			if( !samePlan ) {
				// When one dimension matches exactly and the other grows, the incoming side scales
				// up from the size ratio, pivoting on the edge it enters from. In every other case
				// it unfolds from half its width or height.
				if( (nowOW < newOW && nowOH == newOH) || (nowOW == newOW && nowOH < newOH) ) {
					in_scale = new ScaleAnimation(
						nowFW, 1f,
						nowOH / newOH, 1f,
						Animation.RELATIVE_TO_SELF, (vertically ? (0.5f + (lefttoright ? +0.5f: -0.5f) * nowOW / newOW) : 0.5f),
						Animation.RELATIVE_TO_SELF, (vertically ? 0.5f : (0.5f + (lefttoright ? +0.5f: -0.5f) * nowOH / newOH))
					);
				}
				else {
					in_scale = new ScaleAnimation(
						(vertically ? 0.5f : 1f), 1f,
						(vertically ? 1f : 0.5f), 1f,
						Animation.RELATIVE_TO_SELF,  (vertically ? (lefttoright ? 0.75f : 0.25f) : 0.5f),
						Animation.RELATIVE_TO_SELF,  (vertically ? 0.5f : (lefttoright ? 0.75f : 0.25f))
					);
				}
			}
			else {
				in_scale = new ScaleAnimation(1, 1, 1, 1);
			}
			
			in_anim.addAnimation(in_scale);
			
			if( !samePlan ) {
				// In the matching case the outgoing side shrinks to the incoming size; otherwise
				// it folds to half. It pivots on the edge opposite the incoming one.
				if( (nowOW > newOW && nowOH == newOH) || (nowOW == newOW && nowOH > newOH) ) {
					out_scale = new ScaleAnimation(
						1f, newOW / nowOW,
						1f, newOH / nowOH,
						Animation.RELATIVE_TO_SELF,  (vertically ? (0.5f + (lefttoright ? -0.5f: +0.5f) * newOW / nowOW) : 0.5f),
						Animation.RELATIVE_TO_SELF,  (vertically ? 0.5f : (0.5f + (lefttoright ? -0.5f: +0.5f) * newOH / nowOH))
					);
				}
				else {
					out_scale = new ScaleAnimation(
						1f, (vertically ? 0.5f : 1f),
						1f, (vertically ? 1f : 0.5f),
						Animation.RELATIVE_TO_SELF,  (vertically ? (lefttoright ? 0.25f : 0.75f) : 0.5f),
						Animation.RELATIVE_TO_SELF,  (vertically ? 0.5f : (lefttoright ? 0.25f : 0.75f))
					);
				}
			}
			else {
				out_scale = new ScaleAnimation(1, 1, 1, 1);
			}
			
			out_anim.addAnimation(out_scale);
			
			in_anim.setInterpolator(new DecelerateInterpolator());
			out_anim.setInterpolator(new AccelerateInterpolator());
			in_anim.addAnimation(animationFadeIn);
			// The shared fade-out carries animationOutListener, so the end of the outgoing fade
			// calls endTransition and swaps currentImage.
			out_anim.addAnimation(animationFadeOut);
			in_anim.setDuration(200);
			out_anim.setDuration(200);
			// The incoming view is raised first so it fades in above the outgoing one.
			newImage.bringToFront();
			currentImage.startAnimation(out_anim);
			newImage.startAnimation(in_anim);
			newImage.setVisibility(View.VISIBLE);
		}
		else {
			// Without animation, or when the new front has no image, the views swap at once and no
			// transition is left to end.
			newImage.setVisibility(View.VISIBLE);
			currentImage.setVisibility(View.INVISIBLE);
			currentImage.setImageBitmap(null);
			currentImage = newImage;
		}
	}
	
	/********************************************************************************
	 * Tareas al finalizar la transición 
	 * 
	 */

	protected void endTransition() {
		if( currentImage == null )  return;

		synchronized (this) {
			if (!inTransition)
				return;
			// The flag is cleared under the lock before swapping, so only one of endTransition and
			// cancelTransition flips currentImage per transition.
			inTransition = false;

			if (currentImage.getId() == image1.getId() ||
				currentImage.getId() == image2.getId()) {
				currentImage.setVisibility(View.INVISIBLE);
				currentImage.setImageBitmap(null);
				currentImage = (currentImage.getId() == image1.getId() ? image2 : image1);
			}
		}
	}

	protected void cancelTransition() {
		if( currentImage == null )  return;

		synchronized (this) {
			if( !inTransition )  return;
			// Clearing the flag first makes a later endTransition from the listener return without
			// a second swap.
			inTransition = false;
			
			if( currentImage.getId() == image1.getId() ||
				currentImage.getId() == image2.getId() ) {
				image1.clearAnimation();
				image2.clearAnimation();
				currentImage.setVisibility(View.INVISIBLE);
				currentImage.setImageBitmap(null);
				currentImage = (currentImage.getId() == image1.getId() ? image2 : image1);
			}
		}
	}
	
	/********************************************************************************
	 * Muestra u oculta la ayuda de uso
	 * 
	 */
	
	@Override
	protected void ShowImageHelp( boolean show ) {
		try {
			if( helpToast == null ) {
				if( !show ) return;
				
				Activity activity = getActivity();
				if( activity == null ) return;
				
				View helpToastLayout = activity.getLayoutInflater().inflate(R.layout.activity_item_details_images_help, null);
				// The help drops its toolbar part when the activity's toolbar is hidden.
				if( !(activity.findViewById(R.id.Toolbar).getVisibility() == View.VISIBLE) ) {
					helpToastLayout.findViewById(R.id.Toolbar).setVisibility(View.GONE);
				}
				
				helpToast = new Toast(activity);
				helpToast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
				helpToast.setDuration(Toast.LENGTH_LONG);
				helpToast.setView(helpToastLayout);
			}
			
			Drawable image = ((ImageView) helpToast.getView().findViewById(R.id.imageView)).getDrawable();
			if( image instanceof AnimationDrawable ) {
				((AnimationDrawable) image).start();
			}
			// The help shows only on a visible page with loaded sides; otherwise any showing toast
			// is cancelled.
			if( pageVisible && initialized ) helpToast.show();
			else helpToast.cancel();
		}
		catch( Exception e ) {
			// Nada, quita todos los errores pero no actualiza el mensaje
		}
	}

	/********************************************************************************
	 * Clase auxiliar para tocar la imagen
	 * 
	 */
	
	private class ImageTouchListener extends OnSwipeListener {

		public ImageTouchListener(Context ctx) {
			super(ctx);
		}

		@Override
		public void onRotation( int dist ) {
			angle3D = null; // Destruye la sesión de movimiento giroscópico
			doRotation(dist);
		}

		@Override
		public void onSwipe( int dist, boolean vertical ) {
			angle3D = null; // Destruye la sesión de movimiento giroscópico
			doSwipe(dist, vertical);
		}

		@Override
		public void on2Tap() {
			angle3D = null; // Destruye la sesión de movimiento giroscópico
			doZoom();
		}

	}
	
	/********************************************************************************
	 * Giroscopio
	 * 
	 */
	
	private void initGyro(Context context) {
		mGyroscope = new Gyroscope((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
	}
	
	private void onOffGyro() {
		// The gyroscope runs only while the fragment is resumed and its page is visible. Every
		// lifecycle or visibility change passes through here.
		if (!paused && pageVisible) {
			mGyroscope.startListening(new Gyroscope.Listener() {
				@Override
				public void onRotationChanged(float[] deltaRotationVector) {
					doGyroRotation(deltaRotationVector);
				}
			});
		}
		else {
			mGyroscope.stopListening();
		}
	}
	
}
