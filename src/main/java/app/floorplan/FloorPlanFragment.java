/*
 * Shows a floor plan image in a zoomable view and keeps exhibitor markers, group counts and a
 * drawn route lined up with it. onActivityCreated wires the views, starts loading the route graph
 * and loads the first image; onImageLoaded then computes imageScale, starts marker loading and
 * applies any exhibitor, session, group or route passed in the arguments. All overlays share
 * imageMatrix: onMatrixChanged hands each new matrix to the path drawer and to the markers in the
 * four containers, so they follow every pan and zoom. Start and end points come back from a
 * location picker through onActivityResult, and navigateRoute turns them into a drawn route or
 * offers to open the start's map. onPause and onResume drop and reload the bitmap, and
 * onZoomChanged swaps in another image when a zoom threshold is crossed.
 */
package app.floorplan;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.aventri.test18381.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.Analytics;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.ImageLoader;
import com.tapcrowd.app.utils.LabelUtils;
import com.tapcrowd.app.utils.ModuleUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.TitleUtils;
import com.tapcrowd.app.utils.TrackingService;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.AppSettings;
import com.tapcrowd.app.views.AppDialog;
import com.tapcrowd.app.views.PathDrawer;
import com.tapcrowd.app.views.imageviewtouch.ImageViewTouch;
import com.tapcrowd.app.views.imageviewtouch.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import imaging.BitmapDrawableWrapper;
import mapping.ExhibitorMarker;
import mapping.GroupMarker;
import mapping.Marker;
import mapping.MarkerLoader;
import mapping.RouteCalculator;
import mapping.RouteNode;
import mapping.RouteSegment;
import mapping.SessionMarker;
import mapping.ZoomLevel;
import theme.BackgroundProvider;
import resources.ResourceStrings;

public class FloorPlanFragment extends BaseFragment implements ImageLoader.Callback, ImageViewTouchBase.OnMatrixChangedListener, View.OnClickListener, RouteCalculator.Listener, ImageViewTouchBase.OnZoomChangedListener {

	/**
	 * Current transform of floorPlanView, shared by all overlays; getMatrixValue takes the view's
	 * matrix if this is still null.
	 */
	private Matrix imageMatrix;
	private String eventId;
	private ImageViewTouch floorPlanView;
	private PathDrawer pathDrawer;
	private ViewGroup markersContainer;
	private ViewGroup groupsContainer;
	private ViewGroup routeAContainer;
	private ViewGroup routeBContainer;

	private View routePicker;
	private TextView startText;
	private TextView endText;

    private RouteCalculator routeCalculator;
    private Marker startMarker;
    private Marker endMarker;

	private String startId;
	private String endId;
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	private RouteCalculator.Waypoint startPoint;
	private RouteCalculator.Waypoint endPoint;
    /**
     * Also makes onMatrixChanged ignore matrix changes while the bitmap is gone, so this matrix
     * survives for the reload.
     */
    private boolean reloadPending; //Reload upon resume
	private final Handler delayHandler = new Handler(); // its delayed runs are dropped on resume
	/**
	 * Ids of the groups whose markers are shown, or null when no filter is active; tapped route
	 * nodes receive it.
	 */
	private ArrayList<String> selectedGroups;
	/**
	 * Ratio of the map's stored height to the loaded bitmap height; stays -1 until onImageLoaded,
	 * which onRouteReady uses to tell whether the image is there.
	 */
	private float imageScale = -1;
	/**
	 * Records whose ids are drawn as group markers once a reloaded image arrives, then cleared.
	 */
	private List<ApiRecord> pendingExhibitors;
	private ZoomLevel currentZoomLevel;
	/**
	 * Zoom thresholds with their image URLs in ascending zoom order; index 0 is the base image at
	 * zoom 1.
	 */
	private ArrayList<ZoomLevel> zoomLevels = new ArrayList<>();
	//Max size to render floor plan (lowering will decrease used memory)
	private int maxImageSize = 600;
	/**
	 * Caches a true result of isLowMemoryDevice; a false result is worked out again on the next
	 * call.
	 */
	private boolean lowMemoryDevice;
	/**
	 * Set while the location picker is open, so onPause keeps the bitmap and onResume does not
	 * reload it.
	 */
	private boolean launchingPicker;

	private Bitmap navigationMarkerBitmap;
	private Bitmap pinABitmap;
	private Bitmap pinBBitmap;
	private Bitmap arrowBitmap;
	/**
	 * True once a route came in through startId and endId arguments; lets navigateRoute draw it
	 * even when neither end is on this map.
	 */
	private boolean routeFromArguments;
	private ApiRecord currentMap;
	private String mapId;

	/**
	 * Does the one-time setup of a freshly inflated view; a reused view returns right after the
	 * module setting is applied.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		String title = TitleUtils.getTitle(getActivity());
		// A non-empty title selects the group-filter path both here and in onResume.
		if(!title.isEmpty()) getArguments().putString("title", title);

		super.onActivityCreated(savedInstanceState);

		ModuleUtils.applySetting(this, ModuleUtils.getSetting("72", "detail", null));

        // viewReused is set in onCreateView when the existing rootView is detached and returned,
        // so its listeners and state stay as they were.
        if(viewReused) return;
		
	    LabelUtils.setLabel((TextView) getView().findViewById(R.id.fromTxt), "floorplan_label_from");
	    LabelUtils.setLabel((TextView) getView().findViewById(R.id.toTxt), "floorplan_label_to");
		LabelUtils.setLabel((TextView) getView().findViewById(R.id.openSearch), "floorplan_action_categories");
		eventId = getArguments().getString("eventid");
		mapId = getArguments().getString("mapid");

		// The stored group selection is emptied unless the intent asks to keep it, as the map
		// hand-off in navigateRoute does.
		if (!getActivity().getIntent().hasExtra("doNotRemoveSelection")) {
			SharedPreferences selectionPref = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
			Editor edit = selectionPref.edit();
			edit.putString("selecteditems", "");
			edit.commit();
		}

		//No mapid given, get the root map
		if (mapId == null) {
			// The root map is the one with parentId 0 for this event; its id becomes mapId for
			// every later query.
			currentMap = Database.querySingle("map", "parentId == '0' AND eventid", eventId);
			mapId = currentMap.get("id");
		} else {
			currentMap = Database.querySingle("map", "id", mapId);
		}


		floorPlanView = (ImageViewTouch)getView().findViewById(R.id.floorplan);
		// tapListener returns false, so the view still handles panning and pinching after a tap is
		// checked.
		floorPlanView.setOnTouchListener(tapListener);
		floorPlanView.setOnMatrixChangedListener(this);
		floorPlanView.setOnZoomChangedListener(this);
		floorPlanView.setFitToScreen(true);
		floorPlanView.setContentDescription(getFragmentTitle() + " " + ResourceStrings.getString("general_label_image"));

		pathDrawer = (PathDrawer)getView().findViewById(R.id.pathdrawer);

		markersContainer = (ViewGroup)getView().findViewById(R.id.markerscontainer);
		groupsContainer = (ViewGroup)getView().findViewById(R.id.groupcontainer);

		routeAContainer = (ViewGroup)getView().findViewById(R.id.routeacontainer);
		routeBContainer = (ViewGroup)getView().findViewById(R.id.routebcontainer);

		routePicker = getView().findViewById(R.id.routepicker);

		startText = ((TextView)getView().findViewById(R.id.start));
		endText = ((TextView)getView().findViewById(R.id.end));

		getView().findViewById(R.id.from).setOnClickListener(this);
		getView().findViewById(R.id.to).setOnClickListener(this);
		getView().findViewById(R.id.clearStart).setOnClickListener(this);
		getView().findViewById(R.id.clearEnd).setOnClickListener(this);
		getView().findViewById(R.id.navigate).setOnClickListener(this);
		getView().findViewById(R.id.bottombar).setBackgroundColor(ResourceStrings.getColor("actionbarBackgroundColor"));

		TextView openSearch = (TextView)getView().findViewById(R.id.openSearch);
		openSearch.setTextColor(ResourceStrings.getColor("actionbarContentColor"));
		openSearch.setOnClickListener(this);

		TextView clearFilter = (TextView)getView().findViewById(R.id.clearFilter);
		clearFilter.setTextColor(ResourceStrings.getColor("actionbarContentColor"));
		clearFilter.setOnClickListener(this);

		LabelUtils.setLabel(clearFilter, "general_alert_button_cancel");

		String navigationMarker = ResourceStrings.getString("navigationMarker");
		// A custom marker image loads asynchronously; navigationMarkerBitmap stays null until
		// setNavigationMarker runs.
		if (StringUtils.isEmpty(navigationMarker)) {
			navigationMarkerBitmap = scaleMarkerBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap());
		} else {
			ImageLoader.loadBitmap(navigationMarker, bitmap -> setNavigationMarker(bitmap));
		}

		pinABitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin_a)).getBitmap();
		pinABitmap = scaleMarkerBitmap(pinABitmap);
		pinBBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.pin_b)).getBitmap();
		pinBBitmap = scaleMarkerBitmap(pinBBitmap);
		arrowBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
		arrowBitmap = scaleBitmapToFit(arrowBitmap, 40, 40);

		// The route graph loads in the background; onRouteReady and onImageLoaded each check for
		// the other, so an argument route opens after whichever finishes last.
		routeCalculator = new RouteCalculator(mapId, eventId);
		routeCalculator.load(getActivity(), this);

		// Hides the category button when no group holds an exhibitor of this event with a non-zero
		// position on some map.
		List<ApiRecord> exhibitors = Database.rawQuery("SELECT name FROM groups WHERE id IN (SELECT groupid FROM groupitems INNER JOIN exhibitors ON groupitems.itemid == exhibitors.id WHERE itemtable == 'exhibitor' AND x1 != '0' AND y1 != '0' AND exhibitors.eventid == " + sqlString(eventId) + " AND exhibitors.mapid != '0') ORDER BY name COLLATE NOCASE");
		if (exhibitors.size() == 0)
			getView().findViewById(R.id.openSearch).setVisibility(View.GONE);
		
		// The navigate button is shown only when the routing paths table has rows.
		if (Database.countTable("indoor_routing_paths") == 0)
			getView().findViewById(R.id.openNavigate).setVisibility(View.GONE);
		else
            ViewUtils.setupButton(this, R.id.openNavigate, R.drawable.navigate, ResourceStrings.getString("floorplan_action_navigate"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleRoutePicker();
				}
			});

		// Zoom levels are set up before the image loads, since onResume and onZoomChanged read
		// currentZoomLevel.
		loadZoomLevels();
		loadInitialImage();


		if(!title.isEmpty()) {
			SharedPreferences selectionPref = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
			String selectedGroupIds = selectionPref.getString("selecteditems", "");
			// Turns the stored list into quoted ids: ",group:5,group:7" loses its leading comma,
			// then becomes "'5','7'"; the split below gives "'5'" and "'7'", whose quotes are
			// stripped again to 5 and 7.
			if (selectedGroupIds.startsWith(",")) {
				selectedGroupIds = selectedGroupIds.replaceFirst(",", "");
			}
			if (!selectedGroupIds.equals("")) {
				selectedGroupIds = "'" + selectedGroupIds.replaceAll("group:", "").replaceAll(",", "','") + "'";
			}
		    ArrayList<String> groups = new ArrayList<String>();
		    for (String grpId : selectedGroupIds.split(",")) {
		    	// Each group's markers are added 300 ms later, unless onResume has drawn them first.
		    	delayHandler.postDelayed(new Runnable() {
					public void run() {
				    	addGroupMarkers(grpId.replaceAll("'", ""));
					}
				}, 300);
		    	groups.add(grpId.replaceAll("'", ""));
		    }
	    	// Any exhibitors waiting for a reload are dropped, since the groups are drawn from the
	    	// stored selection instead.
	    	pendingExhibitors = null;
		}

	}

	/**
	 * Selects nearest marker worth tap
	 * @param x pointer x
	 * @param y pointer y
	 */
    private void selectNearestMarker(float x, float y) {
        Marker nearestMarker = null;
        float shortestDistance = Float.MAX_VALUE;

		float translateX = getMatrixValue(Matrix.MTRANS_X);
		float translateY = getMatrixValue(Matrix.MTRANS_Y);
		float zoom = getMatrixValue(Matrix.MSCALE_X);

		// Maps the screen point back into image coordinates by undoing translation and scale,
		// using the x scale for both axes; a tap at x 300 with translation 100 and scale 2 gives
		// 100.
		x = (x-translateX)/zoom;
		y = (y-translateY)/zoom;

        // Linear scan over all loaded markers with no distance limit, so any tap picks the closest
        // marker however far away; an empty list selects nothing.
        for (Marker m : markers) {
			if (nearestMarker == null) {
				shortestDistance = m.distanceTo(x, y);
				nearestMarker = m;
			} else {
				float distance = m.distanceTo(x, y);
				if (distance < shortestDistance) {
					shortestDistance = distance;
					nearestMarker = m;
				}
			}
        }

        if(nearestMarker != null) {
			// Route nodes are not selected; they receive the current group filter instead, and
			// only other markers are shown and centred.
			final boolean selectable = !(nearestMarker instanceof RouteNode);
            if (selectable) nearestMarker.select(); else ((RouteNode)nearestMarker).setSelectedGroups(selectedGroups);
            if (selectable) {
                showMarker(nearestMarker);
                centerOnMarker(nearestMarker);
            }
        }
    }

	/**
	 * Opens floor plan navigation page
	 * with start/end ids from arguments
	 */
	private void openRouteFromArguments() {
		// Feeds both ids through onActivityResult as if they had been picked, so the same lookup
		// and marker logic runs; one Intent is reused with its id extra overwritten.
		Bundle args = getArguments();
		if (args.containsKey("startId") && args.containsKey("endId")) {
			routeFromArguments = true;

			Intent intent = new Intent();
			intent.putExtra("id", args.getString("startId"));
			onActivityResult(101, Activity.RESULT_OK, intent);

			intent.putExtra("id", args.getString("endId"));
			onActivityResult(102, Activity.RESULT_OK, intent);

			// Shows the picker and draws at once; routeFromArguments lets navigateRoute skip the
			// prompt to switch maps.
			showRoutePicker();
			navigateRoute();
        }
	}

	/**
	 * Releases the Marker stored as each child's tag before removing every child; children without
	 * a Marker tag are only removed.
	 */
	private void clearContainer(ViewGroup container) {
		int childCount = container.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = container.getChildAt(i);
			if(child == null || child.getTag() == null || !(child.getTag() instanceof Marker)) continue;
			((Marker)child.getTag()).release();
		}
		container.removeAllViews();
	}

	/**
	 * Decodes the base image at half the GL maximum texture size; with 4096 reported, maxSize is
	 * 2048 and the decode size 3072.
	 */
	private void loadInitialImage() {
		int[] maxTextureSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		int maxSize = maxTextureSize[0] / 2;

		if(maxSize == 0) {
			// When the query gives 0, the size falls back to screen height minus 45 dp, minus 100
			// more if the event has ads, but at least screen width minus a side bar of 300 in
			// landscape or 120 otherwise.
			int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight() - ViewUtils.dpToPx(45);
			if(Database.count("ad", "eventid", Analytics.getInstance().getEventId()) > 0) {
				screenHeight -= 100;
			}
			int portraitWitdh = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			int rightBarWitdh = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 300 : 120;
			// E.g. a 1920 px height less 135 px gives 1785, larger than 1080 minus 120, so 1785 is
			// kept.
			if (screenHeight <= portraitWitdh-rightBarWitdh) {
				screenHeight = portraitWitdh-rightBarWitdh;
			}
			maxSize = screenHeight;
		}

		//render max image size for low 'memory class' devices.
		if (isLowMemoryDevice()) {
			// Low-memory devices use the fixed 600, giving a 900 px decode size.
			maxSize = maxImageSize;
		}

		String imageUrl = currentMap.get("imageurl");
		//Render slightly bigger image and allow zoom
		int deviceSize = (int) (1.5 * maxSize);
		ImageLoader.load(imageUrl, deviceSize, deviceSize, this);
    }

	/**
	 * Reads one of the nine matrix entries from imageMatrix, taking the view's matrix the first
	 * time; later calls see whatever onImageLoaded or onMatrixChanged stored.
	 */
	private float getMatrixValue(int index) {
		float[] value = new float[9];
		if (imageMatrix == null) {
			imageMatrix = floorPlanView.getImageMatrix();
		}
		imageMatrix.getValues(value);
		return value[index];
	}

	/**
	 * A memory class under 129 MB counts as low, except that Samsung devices count as low only
	 * under 33; e.g. 64 is low elsewhere but not on Samsung, and 129 or more is never low.
	 */
	private boolean isLowMemoryDevice() {
		if (lowMemoryDevice) return true;

		final int memoryClass = ((ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		if(memoryClass < 129) {
			if(Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
				lowMemoryDevice = memoryClass < 33;
			} else {
				lowMemoryDevice = true;
			}
		} else {
			lowMemoryDevice = false;
		}

		return lowMemoryDevice;
	}

	/**
	 * Only OK results with 101 for the start or 102 for the end change state; every other request
	 * code does nothing after the base call.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode != Activity.RESULT_OK) return;

		if (requestCode != 103) {
			if (requestCode != 101 && requestCode != 102) {
				return;
			}

			// Both the old route and the shown selection are cleared because one end has changed.
			clearContainer(markersContainer);
			pathDrawer.setRoute(null, null);
			clearContainer(routeAContainer);
			clearContainer(routeBContainer);

			ApiRecord exhibitor = Database.querySingle("exhibitors", "id", data.getExtras().getString("id"));
			// Picks the routing point on the exhibitor's map nearest its x1,y1 by squared
			// distance; for an exhibitor at 100,50, a point at 103,54 scores 25 and beats one at
			// 90,50 scoring 100.
			List<ApiRecord> points = Database.rawQuery(String.format("SELECT *, (%1$s - x) * (%1$s - x) + (%2$s - y) * (%2$s - y) AS distance FROM indoor_routing_points WHERE mapid == %3$s ORDER BY distance ASC LIMIT 1", exhibitor.get("x1"), exhibitor.get("y1"), sqlString(exhibitor.get("mapid"))));
			RouteCalculator.Waypoint point = null;
			// With no routing point on that map the waypoint stays null, which navigateRoute
			// reports as a route that cannot be calculated.
			if (points.size() > 0) {
				ApiRecord r = points.get(0);
				point = new RouteCalculator.Waypoint(r.get("id"), r.get("mapid"), r.get("x"), r.get("y"));
			}
			if (requestCode == 101) {
				startText.setText(exhibitor.get("name"));
				startPoint = point;
				startMarker = null;
				startId = exhibitor.get("id");
				// A marker is made only when the exhibitor is on this map; otherwise navigateRoute
				// draws an arrow or offers to switch maps.
				if (exhibitor.get("mapid").equals(mapId))
					startMarker = new Marker(this, exhibitor, "x1", "y1", "name", imageScale);
			} else {
				endText.setText(exhibitor.get("name"));
				endPoint = point;
				endMarker = null;
				endId = exhibitor.get("id");
				if (exhibitor.get("mapid").equals(mapId))
					endMarker = new Marker(this, exhibitor, "x1", "y1", "name", imageScale);
			}

		}
		
	}

    /**
     * Pans over 1000 ms by the gap between the view centre and the marker's screen position;
     * marker x 100, scale 2 and translation 50 put it at 250, so in an 800 px wide view it moves
     * by 400 - 250 = 150.
     */
    public void centerOnMarker(Marker marker) {
		float sc = getMatrixValue(Matrix.MSCALE_X);
		float tx = getMatrixValue(Matrix.MTRANS_X);
		float ty = getMatrixValue(Matrix.MTRANS_Y);

    	float cy = floorPlanView.getMeasuredHeight()/2;
    	float cx = floorPlanView.getMeasuredWidth()/2;

    	floorPlanView.panBy(-(marker.x*sc) + cx - tx, -(marker.y*sc) + cy - ty, 1000);
    	floorPlanView.invalidate();
    }

    /**
     * Only one marker is shown at a time in markersContainer.
     */
    public void showMarker(Marker marker) {
        clearContainer(markersContainer);
        marker.addTo(markersContainer, navigationMarkerBitmap, imageMatrix);
    }

	/**
	 * Keeps one inflated rootView across view recreation; only a view still attached to an old
	 * parent is detached and flagged viewReused.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_map, container, false);
        } else if(rootView.getParent() != null) {
            final ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
			viewReused = true;
        }
		return rootView;
	}

    public void navigateRoute() {
		// A missing start or end routing point stops here with a message.
		if (startPoint == null || endPoint == null) {
			AppSettings.showMessage(getActivity(), false, ResourceStrings.getString("floorplan_alert_title_route_calculation"), ResourceStrings.getString("floorplan_alert_message_route_could_not_be_calculated"));
			return;
		}

		// When neither end is on this map and the route was not passed in, the user is asked to
		// open the start's map, which receives both ids, keeps the group selection and draws the
		// route through openRouteFromArguments.
		if (startMarker == null && endMarker == null && !routeFromArguments) {
			final AppDialog.OnClickListener confirmListener = new AppDialog.OnClickListener() {
				@Override
				public void onClick(View v, AppDialog dialog) {
					dialog.dismiss();
					launchingPicker = false;
					// The current image is released before the other map screen opens.
					floorPlanView.setImageDrawable(null);

					Intent intent = new Intent();
					intent.putExtra("eventid", eventId);
					intent.putExtra("mapid", startPoint.mapId);
					intent.putExtra("startId", startId);
					intent.putExtra("endId", endId);
					intent.putExtra("doNotRemoveSelection", true);
					ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.MAP_SCREEN, Database.querySingle("map", "id", startPoint.mapId).get("title"));
				}
			};

			AppSettings.showDialog(
					getActivity(),
					false,
					"",
					String.format(ResourceStrings.getString("floorplan_alert_message_go_to_android"), Database.querySingle("map", "id", startPoint.mapId).get("title")),
					ResourceStrings.getString("general_alert_button_ok"),
					ResourceStrings.getString("general_alert_button_cancel"),
					confirmListener,
					null
			);
			return;
		}

		TrackingService.instance.trackAction("navigateonfloorplan", "launcher", getArguments().getString("launcherid", ""), startId + ";" + endId);

		clearContainer(routeAContainer);
		clearContainer(routeBContainer);

		routeCalculator.setStart(startPoint);
		// The calculator returns waypoints from start to end, or null when none link them.
		List<RouteCalculator.Waypoint> route = routeCalculator.calculateRoute(endPoint);

		if (route == null) {
			AppSettings.showMessage(getActivity(), false, ResourceStrings.getString("floorplan_alert_title_route_calculation"), ResourceStrings.getString("floorplan_alert_message_route_could_not_be_calculated"));
			return;
		}

		// Ends on this map get their exhibitor position added, multiplied by imageScale to match
		// waypoint coordinates; marker x 200 at scale 2.5 becomes 500.
		if (startMarker != null) {
			route.add(0, new RouteCalculator.Waypoint(startId, mapId, "" + (int)(startMarker.x * imageScale), "" + (int)(startMarker.y * imageScale)));
		}
		if (endMarker != null) {
			route.add(new RouteCalculator.Waypoint(endId, mapId, "" + (int)(endMarker.x * imageScale), "" + (int)(endMarker.y * imageScale)));
		}

		pathDrawer.setRoute(route, mapId);

		// A start on this map gets pin A; otherwise an arrow goes on the first waypoint on this
		// map, pointing to the map of the waypoint before it.
		if (startMarker != null) {
			startMarker.addTo(routeAContainer, pinABitmap, imageMatrix);
		} else {
			for (int i = 0; i < route.size(); i++) {
				RouteCalculator.Waypoint wp = route.get(i);
				if (wp.mapId.equals(mapId)) {
					new RouteSegment(this, wp.x, wp.y, imageScale, route.get(i - 1).mapId, eventId, startId, endId).addTo(routeAContainer, arrowBitmap, imageMatrix);
					break;
				}
			}
		}

		// Same for the end: pin B here, or an arrow on the last waypoint on this map, pointing to
		// the map of the waypoint after it.
		if (endMarker != null) {
			endMarker.addTo(routeBContainer, pinBBitmap, imageMatrix);
		} else {
			for (int i = route.size() - 1; i >= 0; i--) {
				RouteCalculator.Waypoint wp = route.get(i);
				if (wp.mapId.equals(mapId)) {
					new RouteSegment(this, wp.x, wp.y, imageScale, route.get(i+1).mapId, eventId, startId, endId).addTo(routeBContainer, arrowBitmap, imageMatrix);
					break;
				}
			}
		}
    }

	@Override
	public void onPause() {
		super.onPause();

		// Opening the location picker keeps the image. Any other pause schedules the bitmap to be
		// dropped after 1 s, unless the screen resumes first, and reloaded on resume.
		if (!launchingPicker) {
			// The bitmap is cleared with imageMatrix kept, so the reload can restore the same pan
			// and zoom.
			reloadPending = true;
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					floorPlanView.setImageWithMatrix(null, false, imageMatrix, -1.0F);
				}
			}, 1000);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cancels both the pending bitmap drop from onPause and any group-marker runs still
		// delayed from onActivityCreated.
		delayHandler.removeCallbacksAndMessages(null);

		TrackingService.instance.setProperty("launcher", getArguments().getString("launcherid", null));

        // Reloads the image for the current zoom level after an ordinary pause; coming back from
        // the picker skips it.
        if(reloadPending && !launchingPicker) {
			reloadFloorPlanImage(currentZoomLevel.imageUrl);
		}

		launchingPicker = false;
		String title = TitleUtils.getTitle(getActivity());
		// In the filter path the group markers are rebuilt from the stored selection and the
		// clear-filter button is shown.
		if(!title.isEmpty()){
			ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();
			bar.setTitle(title);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setBackgroundDrawable(new BitmapDrawable(getResources(), new BackgroundProvider().getBitmap(getActivity())));
	        selectedGroups = null;

	        SharedPreferences selectionPref = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
	        String selectedGroupIds = selectionPref.getString("selecteditems", "");
			if (selectedGroupIds.startsWith(",")) {
				selectedGroupIds = selectedGroupIds.replaceFirst(",", "");
			}
			if (!selectedGroupIds.equals("")) {
				selectedGroupIds = "'" + selectedGroupIds.replaceAll("group:", "").replaceAll(",", "','") + "'";
			}
	        
		    ArrayList<String> groups = new ArrayList<>();
		    clearContainer(groupsContainer);
		    for (String grpId : selectedGroupIds.split(",")) {
				addGroupMarkers(grpId.replaceAll("'", ""));
		    	groups.add(grpId.replaceAll("'", ""));
		    }
	    	rootView.findViewById(R.id.clearFilter).setVisibility(View.VISIBLE);
	    	
	        // Replaces selectedGroups and adds count markers on route nodes for these groups.
	        updateGroupSelection(groups);
	    	pendingExhibitors = null;

		} else {
			// Without a filter, the map title is shown, or the launcher title when there is no map
			// id, and both marker overlays are emptied.
			rootView.findViewById(R.id.clearFilter).setVisibility(View.GONE);

			String mapTitle;
			if (mapId == null) {
				mapTitle = Database.querySingle("launchers", "moduletypeid", "72").getOrDefault("title", "");
			} else {
				currentMap = Database.querySingle("map", "id", mapId);
				mapTitle = currentMap.getOrDefault("title", "");
			}
			
			clearContainer(markersContainer);
			clearContainer(groupsContainer);

			ActionBar bar = ((TCActivity) getActivity()).getSupportActionBar();
			bar.setTitle(mapTitle);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setBackgroundDrawable(new BitmapDrawable(getResources(), new BackgroundProvider().getBitmap(getActivity())));
		}
    }

	/**
	 * Draws a marker for each exhibitor of the group on this map and event into groupsContainer;
	 * exhibitors whose x1 and y1 are both "0" are skipped.
	 */
	private void addGroupMarkers(String groupId) {
		List<ApiRecord> exhibitors = Database.rawQuery("SELECT * FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid WHERE exhibitors.mapid == " + sqlString(mapId) + " AND groupid == " + sqlString(groupId) + " AND exhibitors.eventid ==" + sqlString(eventId));
		for (ApiRecord exhibitor : exhibitors) {
			if (exhibitor.getOrDefault("x1", "").equals("0") && exhibitor.getOrDefault("y1", "").equals("0"))
				continue;
			new Marker(this, exhibitor, "x1", "y1", "name", imageScale).addTo(groupsContainer, navigationMarkerBitmap, imageMatrix);
		}
	}
	
	/**
	 * Quotes a value as an SQL string literal, doubling inner quotes, so O'Neil becomes 'O''Neil';
	 * String.valueOf turns null into the text null, so a null id matches nothing instead of
	 * throwing.
	 */
	private static String sqlString(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Picks the decode size the same way loadInitialImage does, then loads the given URL.
	 */
	private void reloadFloorPlanImage(String url) {
		int[] max = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, max, 0);
		int maxSize = max[0] / 2;

		if(maxSize == 0) {
			int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight() - ViewUtils.dpToPx(45);
			if(Database.count("ad", "eventid", Analytics.getInstance().getEventId()) > 0) {
				screenHeight -= 100;
			}
			int portraitWitdh = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			int rightBarWitdh = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 300 : 120;
			if (screenHeight <= portraitWitdh-rightBarWitdh) {
				screenHeight = portraitWitdh-rightBarWitdh;
			}
			maxSize = screenHeight;
		}

		//render max image size for low 'memory class' devices.
		if (isLowMemoryDevice()) {
			maxSize = maxImageSize;
		}

		int deviceSize = (int) (1.5 * maxSize);
		ImageLoader.load(url, deviceSize, deviceSize, new ImageLoader.Callback() {
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				// A null bitmap leaves reloadPending set, so matrix changes stay ignored.
				if(bitmap == null) return;

				// The new bitmap gets a copy of the last matrix, so the view keeps its pan and
				// zoom across reloads and zoom-level switches.
				Matrix matrix = new Matrix(imageMatrix);
				floorPlanView.setImageWithMatrix(new BitmapDrawableWrapper(bitmap), false, matrix, -1.0F);
				pathDrawer.setMatrix(imageMatrix);
				reloadPending = false;

				// Exhibitor ids waiting for the reload are drawn as group markers now that the
				// image is back.
				if (pendingExhibitors != null) {
					ArrayList<String> grps = new ArrayList<String>();
					for (ApiRecord exhibitor : pendingExhibitors) {
						addGroupMarkers(exhibitor.get("id"));
						grps.add(exhibitor.get("id"));
					}
					updateGroupSelection(grps);
					pendingExhibitors = null;
				}
			}
		});
    }

    /**
     * Slides the picker down by its height over 200 ms and moves the navigate button back to its
     * resting place.
     */
    private void hideRoutePicker() {
        if(routePicker.getVisibility() == View.VISIBLE) {
            int height = routePicker.getMeasuredHeight();
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, height);
            anim.setDuration(200);
            routePicker.startAnimation(anim);
            routePicker.setVisibility(View.GONE);
            rootView.findViewById(R.id.openNavigate).animate().translationY(0).setDuration(200);
        }
    }

    private void showRoutePicker() {
        if(routePicker.getVisibility() == View.GONE) {
            // Measures the picker at markersContainer's width with free height first, so its
            // height is known before it is shown and animated.
            final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(markersContainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            routePicker.measure(widthMeasureSpec, heightMeasureSpec);
            int height = routePicker.getMeasuredHeight();
            TranslateAnimation anim = new TranslateAnimation(0, 0, height, 0);
            anim.setDuration(200);
            routePicker.setVisibility(View.VISIBLE);
            routePicker.startAnimation(anim);
            // The navigate button moves up by the picker height so it stays above the picker.
            rootView.findViewById(R.id.openNavigate).animate().translationY(-height).setDuration(200);
        }
    }

	private void toggleRoutePicker() {
		if (routePicker.getVisibility() == View.VISIBLE) {
			hideRoutePicker();
		} else {
			showRoutePicker();
		}
	}

	@Override
    public void onClick(View v) {
        switch (v.getId()) {
		    case R.id.from:
				openLocationPicker(101);
		        break;
		    case R.id.to:
		        openLocationPicker(102);
		        break;
		    // Empties the stored selection and the group arguments, then opens the selection
		    // screen again.
		    case R.id.clearFilter:
				SharedPreferences prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
				Editor edit = prefs.edit();
				edit.putString("selecteditems", "");
				edit.commit();
				getArguments().remove("groupid");
				getArguments().remove("groupid");
				getActivity().getIntent().removeExtra("groupid");
				selectedGroups = null;
				ActivityLauncher.openSelection(getActivity(), this);
		    	break;
		    case R.id.clearStart:
		        // Clearing either end also removes the drawn route and both end overlays.
		        pathDrawer.setRoute(null, null);
		        clearContainer(routeAContainer);
		        clearContainer(routeBContainer);
				startText.setText("");
				startPoint = null;
				startMarker = null;
				startId = null;
		        break;
		    case R.id.clearEnd:
		    	pathDrawer.setRoute(null, null);
		        clearContainer(routeAContainer);
		        clearContainer(routeBContainer);
				endText .setText("");
				endPoint = null;
				endMarker = null;
				endId = null;
		    	break;
		    case R.id.navigate:
                navigateRoute();
		        break;
			case R.id.openSearch:
				openCategorySearch();
				break;
        }
    }

	/**
	 * Falls back to the bundled marker image when loading gives no bitmap.
	 */
	private void setNavigationMarker(Bitmap bitmap) {
		if (bitmap == null) {
			navigationMarkerBitmap = scaleMarkerBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap());
		} else {
			navigationMarkerBitmap = scaleMarkerBitmap(bitmap);
		}
	}

	/**
	 * launchingPicker is set before launching so onPause keeps the image; the result returns to
	 * onActivityResult under requestId, and a missing width or height is sent as 0.
	 */
	private void openLocationPicker(int requestId) {
		launchingPicker = true;
		Intent intent = new Intent();
		intent.putExtra("mapwidth", Integer.valueOf(currentMap.getOrDefault("width", "0")));
		intent.putExtra("mapheight", Integer.valueOf(currentMap.getOrDefault("height", "0")));
		intent.putExtra("eventid", eventId);
		ActivityLauncher.launchForResult(getActivity(), intent, ActivityLauncher.LOCATION_PICKER, "", requestId);
	}

	/**
	 * Opens the category list rooted at this event's group named exhibitorcategories, passing this
	 * map's id along.
	 */
	private void openCategorySearch() {
		Intent site = new Intent();
		site.putExtra("eventid", eventId);
		site.putExtra("callerClazz", ActivityLauncher.MAP_SCREEN);
		site.putExtra("type", "parentid");

		ApiRecord categories = Database.querySingle("groups", "eventid == " + sqlString(eventId) + " AND name", "exhibitorcategories");
		site.putExtra("typeid", categories.get("id"));
		site.putExtra("mapid", mapId);

		ActivityLauncher.launch(getActivity(), site, ActivityLauncher.CATEGORY_LIST, ResourceStrings.getString("floorplan_action_categories"), ActivityLauncher.LaunchTarget.Activity, false);
	}

	/**
	 * Scales a marker bitmap against a 30 x 20 dp size.
	 */
	private Bitmap scaleMarkerBitmap(Bitmap bitmap) {
		return scaleBitmapToFit(bitmap, 30, 20);
	}

	/**
	 * Scale given bitmap against given size (in dp)
	 * @param bitmap bitmap to scale
	 * @param width target width
	 * @param height target height
	 * @return new scaled bitmap
	 */
	private Bitmap scaleBitmapToFit(Bitmap bitmap, int width, int height) {
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		height = ViewUtils.dpToPx(height);
		width = ViewUtils.dpToPx(width);
		// Keeps the aspect ratio. For example, a 60x40 px bitmap with a 30x20 target at 1 px per
		// dp: 60/40 = 1.5 is not below 30/20 = 1.5, so ratio = 30/60 = 0.5, giving 30x20 px.
		double ratio = (double)bw / (double)bh < (double)width / (double)height
			? (double)height / (double)bh
			: (double)width / (double)bw;
		// Sizes are truncated, so a 40x60 bitmap for a 30x20 target is scaled by height, 20/60,
		// giving 13x20.
		return Bitmap.createScaledBitmap(bitmap, (int)(bw * ratio), (int)(bh * ratio), true);
	}

	/**
	 * Level 1 is the base map image; each mapv2 row adds a level whose zoomlevel is divided by
	 * 100, so 200 becomes 2.0.
	 */
	private void loadZoomLevels() {
		zoomLevels.add(new ZoomLevel(1, currentMap.get("imageurl")));
		currentZoomLevel = zoomLevels.get(0);
		// Adding 0 makes SQLite order the text column numerically, so 50 comes before 150 and
		// onZoomChanged sees ascending levels.
		List<ApiRecord> zoomLevelImages = Database.selectAllOrdered("mapv2", "mapid", currentMap.get("id"), "zoomlevel +0 ASC");
		for (ApiRecord m : zoomLevelImages) {
			zoomLevels.add(new ZoomLevel(Float.valueOf(m.get("zoomlevel")) / 100, m.get("imageurl")));
		}
	}

	@Override
	public void onImageLoaded(Bitmap bitmap) {
		if (bitmap == null) return;
		// Converts bitmap pixels to map units: a map height of 3000 with a 1500 px bitmap gives
		// 2.0; a zero result falls back to 1.
		imageScale = (float) Math.round(Float.parseFloat(currentMap.get("height"))) / bitmap.getHeight();
		if (imageScale == 0) imageScale = 1;

		//Set initial scale to image scale
		pathDrawer.setinitScale(imageScale);
		
		// Markers load asynchronously; the callback swaps in the list and reapplies the group
		// selection on the UI thread, since count markers need the route nodes in that list.
		MarkerLoader ml = new MarkerLoader(this, new MarkerLoader.Callback() {
			@Override
			public void onMarkersLoaded(ArrayList<Marker> markerlist) {
				markers = markerlist;
				//Can be the fragment is no more there
				final Activity activity = getActivity();
				if(activity != null) {
					//Exhibitors on markers are only added after this function.
					//Update any pending group selection, if any.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateGroupSelection(selectedGroups);
							if(selectedGroups != null)
								for(String id : selectedGroups) {
									addGroupMarkers(id);
								}
						}
					});
				}
			}
		}, mapId, eventId, imageScale);
		ml.start();
		
		floorPlanView.setImageDrawable(new BitmapDrawableWrapper(bitmap));
		// The matrix is read after setting the drawable, so overlays use the fitted transform.
		imageMatrix = floorPlanView.getImageViewMatrix();
		pathDrawer.setMatrix(imageMatrix);
		// The top-left pixel colour fills the area around the image.
		floorPlanView.setBackgroundColor(bitmap.getPixel(0, 0));

		// A route from the arguments opens here only if the graph has already loaded; otherwise
		// onRouteReady opens it.
		if (routeCalculator.isReady()) openRouteFromArguments();

		// A single exhibitor or session passed in is shown and centred.
		if (getArguments().containsKey("exhibitorid")) {
			ApiRecord exhibitor = Database.querySingle("exhibitors", "id", getArguments().getString("exhibitorid"));
			ExhibitorMarker m = new ExhibitorMarker(this, exhibitor, "x1", "y1", imageScale);
			showMarker(m);
			centerOnMarker(m);
		}

		if (getArguments().containsKey("sessionid")) {
			ApiRecord session = Database.querySingle("sessions", "id", getArguments().getString("sessionid"));
			SessionMarker m = new SessionMarker(this, session, "xpos", "ypos", imageScale);
			showMarker(m);
			centerOnMarker(m);
		}

		if (getArguments().containsKey("groupid")) {
			ArrayList<String> groupIds = getArguments().getStringArrayList("groupid");
			for (String groupId : groupIds) {
				addGroupMarkers(groupId);
			}
			updateGroupSelection(groupIds);
		}
	}

    /**
     * Stores the list as selectedGroups even when null or empty, and only then builds a quoted
     * list, e.g. 5 and 7 become '5','7'.
     */
    private void updateGroupSelection(ArrayList<String> groups) {
	    selectedGroups = groups;
        if (groups == null || groups.size() == 0) return;

        // compose string for group ids
        String groupIDString = "";
        for (String grp : groups) {
            if (groupIDString.length() > 0) groupIDString += ",";
            groupIDString += sqlString(grp);
        }
            
        // Runs one count query for each route node and adds a GroupMarker for nodes whose count is
        // above zero.
        for (Marker m : markers) {
            if (!(m instanceof RouteNode)) continue;
                
            RouteNode node = (RouteNode) m;
            List<ApiRecord> count = Database.rawQuery(String.format("SELECT COUNT(exhibitors.id) AS count FROM exhibitors INNER JOIN groupitems ON groupitems.itemtable == 'exhibitor' AND groupitems.itemid == exhibitors.id WHERE exhibitors.mapid = %1$s AND groupitems.groupid IN (%2$s)", sqlString(node.mapId), groupIDString));
            int countInt = Integer.parseInt(count.get(0).get("count"));
				
            if (countInt == 0) continue;
				
            // the score is the number of exhibitors on the node's map in one of the selected groups
            GroupMarker groupMarker = new GroupMarker(this, node.x*imageScale, node.y*imageScale, imageScale, countInt);
            groupMarker.addTo(groupsContainer, null, imageMatrix);
        }
    }
    
    /**
     * Passes the current matrix to the Marker tagged on each child so its view repositions.
     */
    private void updateMarkersMatrix(ViewGroup container) {
		int childCount = container.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = container.getChildAt(i);
			if(child == null || child.getTag() == null || !(child.getTag() instanceof Marker)) continue;
			((Marker)child.getTag()).updateMatrix(imageMatrix);
		}
	}

    /**
     * Skipped while a reload is pending, so the saved matrix stays intact until the new bitmap is
     * set.
     */
    @Override
    public void onMatrixChanged(Matrix matrix) {
        if(reloadPending) return;
        imageMatrix = matrix;
        pathDrawer.setMatrix(matrix);
        updateMarkersMatrix(markersContainer);
        updateMarkersMatrix(groupsContainer);
        updateMarkersMatrix(routeAContainer);
        updateMarkersMatrix(routeBContainer);
    }

	@Override
	public void onRouteReady() {
        // imageScale stays -1 until the image is loaded
        if (imageScale != -1)
            openRouteFromArguments();
	}
	
	/**
	 * Treats DOWN followed by UP or CANCEL within the touch slop as a tap; it always returns false
	 * so the image view still gets every event.
	 */
	private View.OnTouchListener tapListener = new View.OnTouchListener() {
		private float downX;
		private float downY;
		private int touchSlop;
		
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The touch slop is fetched on the first touch, when an activity is at hand.
            if (touchSlop == 0) touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
            int action = event.getAction();

            if (action==MotionEvent.ACTION_DOWN) {
            	downX = event.getX();
            	downY = event.getY();
            }
            if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            	float x = event.getX();
            	float y = event.getY();
				// The distance is truncated to whole pixels; moves of 3 and 4 px give 5.
				float distMoved = (int) Math.sqrt(((x-downX)*(x-downX) + (y-downY)*(y-downY)));

				if (distMoved <= touchSlop)
	                selectNearestMarker(x, y);
            }
            
            return false;
        }
    };

	@Override
	public void onZoomChanged(float zoom) {
		// With only the base level there is nothing to switch to.
		if (zoomLevels.size() < 2) return;
		ZoomLevel zoomLevel = null;
		// Picks the highest level at or below the zoom; with levels 1, 2 and 4, zoom 3 picks 2,
		// and a zoom below 1 picks none and changes nothing.
		for (ZoomLevel i : zoomLevels) {
			// Keeps the last level whose zoom is at or below the current zoom. This relies on
			// zoomLevels being in ascending order, which loadZoomLevels sets up.
			if (i.zoom <= zoom) {
				zoomLevel = i;
			}
		}

		// The image is reloaded only when the chosen level differs from the current one.
		if (zoomLevel != null && zoomLevel.zoom != currentZoomLevel.zoom) {
			currentZoomLevel = zoomLevel;
			reloadFloorPlanImage(zoomLevel.imageUrl);
		}
	}
}
