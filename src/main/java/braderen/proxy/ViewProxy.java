/*
 * ViewProxy wraps a Java3D ViewPlatform as a scene node and owns the View and Canvas3D that render
 * from it. It also owns a navigation behavior, which it hangs under the proxy's branch group. The
 * constructor sets and goes to the home transform, builds the view with initView and then the
 * behavior with initPickNav. restoreStateInternal rebuilds both after loading or cloning: on clone
 * it copies settings from the original, otherwise it fills zero clip or field-of-view values with
 * defaults. Every instance registers in a static list used for unique naming, and deletion removes
 * it from that list and disposes its view. Setters keep a field and the live View or behavior in
 * step and fire change events.
 */
package braderen.proxy;

import braderen.core.BradeRenConstants;
import braderen.core.BradeRenUtility;
import braderen.core.Universe;
import braderen.gui.Canvas3DExtension;
import braderen.gui.KeyMousePickNavigateBehavior;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class ViewProxy extends NodeProxy 
{
	
    /**
     * Activation radius given to the ViewPlatform in the constructor; getBounds reports it as a
     * sphere at the origin.
     */
    private static final int ACTIVATION_DEFAULT = 100;
    private static final float FRONTCLIP_DEFAULT = 0.1f;
    private static final float BACKCLIP_DEFAULT = 300.0f;
    private static final int MIN_MILLIS_PER_CYCLE_DEFAULT = 10;
    
    /**
     * Minimum frame cycle time in milliseconds, pushed into the View by initView and
     * setMinMillisPerCycle.
     */
    private int minMillisPerCycle = MIN_MILLIS_PER_CYCLE_DEFAULT;
    
    /**
     * Polling interval used by stopView and stopBehaviorScheduler while they wait, at most DELAY
     * milliseconds, for the View to stop.
     */
    private static final int MILLIS_TO_SLEEP = 50;
    public static final float NOMINAL_HEIGHT = 1.68f;
    public static final float NOMINAL_DISTANCE = 10f;
    
    /**
     * Home position NOMINAL_HEIGHT up and NOMINAL_DISTANCE along +Z; the constructor turns it into
     * the home transform.
     */
    public static final Vector3d VECTOR_HOME = 
        new Vector3d(0.0D, NOMINAL_HEIGHT, NOMINAL_DISTANCE);
    
	private static final long serialVersionUID = 1L;
	
	private static final String TEXT = "A Window into the 3D World";
	private static final String VIEW = "View";
	
    /**
     * Transient, so not saved; restoreStateInternal recreates them through initView and
     * initPickNav.
     */
    private transient KeyMousePickNavigateBehavior pickNav;
    private transient BranchGroup pickNavBG;
    private transient View view;
        
    /**
     * Static defaults read when a behavior is built or a proxy initialized, so changing them
     * affects only proxies set up afterwards.
     */
    public static boolean LOCK_CHILDREN_BY_DEFAULT = false;
    public static boolean ORBIT_MODE_BY_DEFAULT = false;

    /** returns the Java3D View of this ViewProxy */
    public View getView()
    {
        return view;
    }
	
    private float backclip = BACKCLIP_DEFAULT;
    private float frontclip = FRONTCLIP_DEFAULT;
    /**
     * Held in degrees and divided by RADIANS_TO_DEGRESS whenever it is handed to the View.
     */
    private float fow = getNominalFieldOfView();
    /**
     * When true, goHome delegates to the parent; setNavigateParent also passes the value to the
     * behavior and turns orbit mode off.
     */
    public boolean navigateParent = false;
    private boolean orbitAllow = ORBIT_MODE_BY_DEFAULT;
    private boolean autoMouseMode = false;
    /**
     * Applied to the Canvas3D when initView creates it, and later only through setStereo.
     */
    private boolean stereo;
    
    /**
     * Registry shared by all instances: constructors add, restoreStateInternal adds if absent, and
     * preDetach removes on delete.
     */
    private static final List<ViewProxy> ALL_VIEW_PROXIES = new ArrayList<ViewProxy>(3);
    
    private static final long DELAY = 500;
	private static final double ROT_FACTOR = 0.01;    
	private static final double TRANS_FACTOR = 0.1;
	
	/**
	 * One PhysicalEnvironment shared by every View built in initView.
	 */
	private static PhysicalEnvironment physEnv = new PhysicalEnvironment();
	
	/** should not be called from outside createInstance(ViewPlatform) */
	protected ViewProxy() 
    {
		// Registers only; view and pickNav stay null until initView and initPickNav run, as
		// restoreStateInternal does.
		super();
		ALL_VIEW_PROXIES.add(this);
    }
	
	protected ViewProxy(ViewPlatform vp)
    {
		super(vp);
		showBounds = false;
        // Added before naming so the count includes this proxy: with one other proxy registered
        // the name is "View 2".
        ALL_VIEW_PROXIES.add(this);
        getJ3DNode().setActivationRadius(ACTIVATION_DEFAULT);
        
        rotFactors.set(ROT_FACTOR, ROT_FACTOR, 0.0d);
        transFactors.set(TRANS_FACTOR, TRANS_FACTOR, TRANS_FACTOR);
        // Home is set and reached before the view exists; navigateParent is still false here, so
        // goHome takes the superclass path.
        transformTemp.set(VECTOR_HOME);
        setHomeTransform(transformTemp);
        goHome();
        initView();
        initPickNav();
    	setName(VIEW+" "+ALL_VIEW_PROXIES.size());
    }
    
    public int getMinMillisPerCycle()
    {
        return minMillisPerCycle;
    }
    
    public void setMinMillisPerCycle(int minimumTime)
    {
        this.minMillisPerCycle = minimumTime;
        // Needs a live view; the value goes straight into the View as well as the field.
        view.setMinimumFrameCycleTime(minimumTime);
    }
	
	/** constrain to unique name */
	public void setName(String name)
	{
        // The suffixed name is checked again from the start, so it is unique too; a name equal to
        // this proxy's own current name also gets the suffix.
        for (int i = 0; i < ALL_VIEW_PROXIES.size(); i++)
        {
            // Compared against every registered proxy, this one included; for example "View 1"
            // becomes "View 1(2)", and "View 1(2)(2)" if that is also taken.
            if (name.equals(ALL_VIEW_PROXIES.get(i).name))
            {
                name = name+"(2)";
                i = -1;
            }
        }
		super.setName(name);			
        
	}
    
    /** return the list of all active ViewProxy instances */
    public static ViewProxy[] getAllViewProxies()
    {
        // Returns a new array, so later registrations or removals do not change it.
        return 
            ALL_VIEW_PROXIES.toArray(new ViewProxy[ALL_VIEW_PROXIES.size()]);
    }
    
    public boolean isAutoMouseMode()
    {
        return autoMouseMode;
    }

    public void setAutoMouseMode(boolean auto)
    {
        // Needs pickNav to exist; the behavior is updated before the field.
        pickNav.setAutoMouseMode(auto);
        this.autoMouseMode = auto;
    }
	
        
    public static final ViewProxy createInstance()
    {
        return new ViewProxy(new ViewPlatform());
    }
    
	public final Canvas3DExtension getCanvas3D()
    {
		// Relies on canvas 0 being the Canvas3DExtension that initView adds.
		return (Canvas3DExtension) view.getCanvas3D(0);
    }

    
    
	/** did we construct a Canvas3D for the view?     */
    public final boolean needsGUI()
    {
        // True only when a view exists and its canvas has not yet been placed in a container.
        if (view != null && getCanvas3D().getParent() == null)
            return true;
        return false;
    }
    
    protected void disposeView()
	{
		stopView();  //must be stopped before removing a Canvas3D
        
		Universe.logger.info(this+": removing Canvas3D...");
        // After the canvases go, the platform is detached and view cleared, so view-based methods
        // need initView again.
        view.removeAllCanvas3Ds();
        
        Universe.logger.info(this+": removed Canvas3D");
        view.attachViewPlatform(null);
        view = null;
	}
		
    

    
    /**
     * creates the Java3D View with its Canvas3D, attaches the ViewPlatform
     * and starts the view
     */
    protected final void initView()
    {
        view = new View();
        // A freshly created View has no canvases, so this branch runs and the new canvas gets the
        // stored stereo flag.
        if (!view.getAllCanvas3Ds().hasMoreElements()) {
            view.addCanvas3D(Canvas3DExtension.makeCanvas(this));
            getCanvas3D().setStereoEnable(stereo);
        }
        

        if (view.getViewPlatform() == null)
            view.attachViewPlatform(getJ3DNode());
            
        view.setPhysicalBody(new PhysicalBody());
        view.setPhysicalEnvironment(physEnv);
        // Both clip distances are measured from the virtual eye, matching the frontclip and
        // backclip values set below.
        view.setFrontClipPolicy(View.VIRTUAL_EYE);
        view.setBackClipPolicy(View.VIRTUAL_EYE);
        view.setLocalEyeLightingEnable(true);

        view.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);

        
        view.setMinimumFrameCycleTime(minMillisPerCycle);				
        // degrees to radians
        view.setFieldOfView(fow/BradeRenConstants.RADIANS_TO_DEGRESS);
        view.setBackClipDistance(backclip);
        view.setFrontClipDistance(frontclip);

        // startView does nothing if the view is already running.
        startView();
    }
    
    private final void initPickNav() 
    {   
        pickNav = new KeyMousePickNavigateBehavior(this);
        // Infinite scheduling bounds keep the behavior active wherever the view moves.
        pickNav.setSchedulingBounds(BradeRenConstants.BOUNDS_INFINITE);
        pickNavBG = new BranchGroup();
        // Needed so preSaveOrCloneInternal can detach the group; optimizeInternal clears it again.
        pickNavBG.setCapability(BranchGroup.ALLOW_DETACH);
        pickNavBG.addChild(pickNav);
        // The behavior takes the current field values, so after restoreStateInternal copies them
        // from an original the new behavior matches it.
        pickNav.setOrbitMode(orbitAllow);
        pickNav.setAutoMouseMode(autoMouseMode);
        pickNav.setNavigateParent(navigateParent);
        pickNav.setPickRootOnly(LOCK_CHILDREN_BY_DEFAULT);
        bg.addChild(pickNavBG);
    }
    
    /** get field of view in degrees */
    public float getFieldOfView()
    {
        return this.fow;
    }
    
    /** 
     * Retrieves the default field of view in degrees.
     */
    public float getNominalFieldOfView()
    {
        return 45.0f;
    }

    /**
     * set the field of view in degrees 
	 */

    public void setFieldOfView(float fieldOfView)
    {
        this.fow = fieldOfView;
        view.setFieldOfView(fow/BradeRenConstants.RADIANS_TO_DEGRESS);
        fireProxyPropertyChanged(null);
    }
    
    /** @see KeyMousePickNavigateBehavior
     * Tells the behavior which mode to put in for
     * mouse/keyboard interpretation.
     * @param mode the mode -- see KeyMousePickNavigateBehavior
     */
    public final void setMouseKeyboardMode(int mode)
    {
    	pickNav.setMouseKeyboardMode(mode);
    }
    
    public final boolean isLockChildren()
    {
    	// Reads the behavior's state; no field of this class holds it.
    	return pickNav.isPickTopOnly();
    }
    
    public final void setPickRootOnly(boolean pickRootOnly)
    {
    	pickNav.setPickRootOnly(pickRootOnly);
    	fireProxyStateChanged();
    }
 
 	/** @seealso setMouseKeyboardMode */
  	public final int getMouseKeyboardMode()
  	{
    	return pickNav.getMouseMode();
  	}
  	
  	public void goHome()
  	{
  		// Needs a parent when navigateParent is set, since the parent's home is restored instead.
  		if (navigateParent)
  			getParent().goHome();
  		else
  			super.goHome();
  	}

    /** orient the view to look at the geometric center of the given selection */
    public final void lookAt(NodeProxy selection)
    {
        pickNav.lookAt(selection.getWorldGeometricCenter(), false);
    }
    
    /* quick method of positioning a view along a certain cardinal
     * direction parallel to the X or Z axes.
     */
    public final void lookAt(byte location)
    {
		// Splits the current transform into translation vec and rotation rot; rots receives its
		// decomposed angles, of which rots[0] is reused as pitch.
		Transform3D trans = new Transform3D();
		Transform3D transRot = new Transform3D();
		Matrix3d rot = new Matrix3d();
		Vector3f vec = new Vector3f();
		double[] rots = new double[3];
		tg.getTransform(trans);
		trans.get(vec);
		trans.get(rot);
		BradeRenUtility.decomposeRotation(rots, rot);
		
		// extract rotation prior to camera rotations
		rot.invert();
		rot.normalize();
		transRot.set(rot);

		// flatten x after inversion
		transRot.transform(vec);
		vec.x = 0.0f;

		// Position is orbited about the origin: the result is yaw * translate(vec) * rotX(pitch),
		// so VIEWPOINT_WEST swings a camera at z=10 round to x=10 at the same height. Other
		// values keep the inverted current rotation as the yaw part.
		switch (location)
		{
			case BradeRenConstants.VIEWPOINT_NORTH :
				transRot.rotY(0.0);
				break;
			case BradeRenConstants.VIEWPOINT_SOUTH :
				transRot.rotY(Math.PI);
				break;
			case BradeRenConstants.VIEWPOINT_WEST :
				transRot.rotY(Math.PI / 2);
				break;
			case BradeRenConstants.VIEWPOINT_EAST :
				transRot.rotY(-Math.PI / 2);
				break;
			// VIEWPOINT_ARIAL looks straight down: with y zeroed, rotX(-PI/2) carries (0,0,z) to
			// (0,z,0), so the camera sits z units above the origin.
			case BradeRenConstants.VIEWPOINT_ARIAL :
				transRot.rotX(-Math.PI / 2);
				vec.y = 0.0f;
				break;
		}
		
		// trans is reused: first as the translation, then as rotX(rots[0]), so the original pitch
		// is kept on top of the chosen yaw.
		trans.set(vec);
		transRot.mul(trans);
		trans.rotX(rots[0]);
		transRot.mul(trans);
		tg.setTransform(transRot);			
		fireNodeTransformChanged();	
    }
    
    /** returns the ViewPlatform of this proxy */
    public ViewPlatform getJ3DNode()
    {
        // Cast fails if the wrapped node is not a ViewPlatform.
        return (ViewPlatform)node;
    }
        
    
	protected void preSaveOrCloneInternal(boolean clone)
	{
		// The behavior group is kept out of saved or cloned data; postSaveOrCloneInternal adds it
		// back, so the two calls must bracket each save or clone.
		pickNavBG.detach();
	}
	
	protected void postSaveOrCloneInternal(boolean clone)
	{
		bg.addChild(pickNavBG);
	}	
	
	protected void restoreStateInternal(BranchGroup branchGroup, boolean clone, NodeProxy original)
	{
		super.restoreStateInternal(branchGroup, clone, original);
        
        // Guard prevents duplicate registry entries when the same instance is restored more than
        // once.
        if (!ALL_VIEW_PROXIES.contains(this))
            ALL_VIEW_PROXIES.add(this);
        
        if (clone)
        {
        	ViewProxy ovp = (ViewProxy)original;
        	fow = ovp.fow;
	        backclip = ovp.backclip;
	        frontclip = ovp.frontclip;
        	transFactors.set(ovp.transFactors);
        	rotFactors.set(ovp.rotFactors);
        	autoMouseMode = ovp.isAutoMouseMode();
        	navigateParent = ovp.navigateParent;
        	orbitAllow = ovp.orbitAllow;
        	stereo = ovp.stereo;
        	minMillisPerCycle = ovp.minMillisPerCycle;
        }
        else
        {
        	// A zero back clip means no clip values were restored, so both get defaults: 300 and
        	// 0.1.
        	if (backclip == 0.0f) // not a clone, for example, loaded from a file -- no clips as yet
	        {
	            backclip = BACKCLIP_DEFAULT;
	            frontclip = FRONTCLIP_DEFAULT;
	        }
            if (fow == 0.0f)
            {
                fow = getNominalFieldOfView();
            }
        }
        // View and behavior are rebuilt from the restored fields because they are transient.
        initView();
        initPickNav();
	}

    public String getNodeTypeDescription()
    {
        return TEXT;
    }
	
	
	public BoundingSphere getBounds()
	{
		// Bounds come from the activation radius, centered at the origin, not from any geometry.
		return new BoundingSphere(BradeRenConstants.ORIGIN, getJ3DNode().getActivationRadius());
	}
    
    public void setBounds(BoundingSphere bounds)
    {
        getJ3DNode().setActivationRadius((float)bounds.getRadius());
        super.setBounds(bounds);
    }
	
	protected void optimizeInternal()
	{						
        // After ALLOW_DETACH is cleared, pickNavBG can no longer be detached once live or
        // compiled.
        setPickRootOnly(false);
        pickNavBG.clearCapability(BranchGroup.ALLOW_DETACH);
	}
    
    public boolean isOrbit()
    {
        return orbitAllow;
    }
    
    public boolean isNavigateParent()
    {
    	return navigateParent;
    }

	public void setNavigateParent(boolean value)
	{
        pickNav.setNavigateParent(value);
		navigateParent = value;   
        // Navigating the parent and orbit mode are kept apart: enabling the former switches orbit
        // off.
        if (value && pickNav.isOrbitMode())
            setOrbit(false);        
    }
    
    public float getFrontClipDistance()
    {
        // Read from the View, not from the stored field.
        return (float) view.getFrontClipDistance();
    }
    
    public float getBackClipDistance()
    {
        return (float) view.getBackClipDistance();
    }
	
	public int getScreenPPI()
	{
        return getCanvas3D().getScreenPPI();
	}
	
	public void setScreenPPI(int ppi)
	{
        getCanvas3D().setScreenPPI(ppi);
        fireProxyPropertyChanged(null);
	}
	
	public boolean isStereoAvailable()
	{
        return getCanvas3D().getStereoAvailable();
	}
	
	public boolean isStereo()
	{
		return stereo;
	}
	
	public void setStereo(boolean enable)
	{
        // Without stereo support the call is ignored and the flag keeps its value.
        if (!getCanvas3D().getStereoAvailable())
            return;
		stereo = enable;
        getCanvas3D().setStereoEnable(stereo);
	}
    
    public void setFrontClipDistance(float x)
    {
        this.frontclip = x;
        view.setFrontClipDistance(x);
        fireProxyPropertyChanged(null);
    }
    
    public void setOrbit(boolean value)
    {
        this.orbitAllow = value;
        pickNav.setOrbitMode(orbitAllow);
        fireProxyStateChanged();
    }

    public void setBackClipDistance(float y)
    {
        this.backclip = y;
        view.setBackClipDistance(y);
        fireProxyPropertyChanged(null);
    }
	
	/** sets the rotation factors */
	public void setRotFactors(Vector3d f)
	{
		rotFactors.set(f);
	}
	
	public void startView()
	{
		if (!view.isViewRunning())
            view.startView();
	} 
    
    public void repaintView()
    {
        if (getCanvas3D() == null)
            return;
        getCanvas3D().repaint();
    }
	
	public void stopView()
	{
		// Returns at once if already stopped; otherwise polls every 50 ms until stopped or 500 ms
		// pass, about ten sleeps at most.
		if (!view.isViewRunning())
			return;
        
        Universe.logger.info("Stopping...");
		long time = System.currentTimeMillis();
		view.stopView();
		
		try {
			while (view.isViewRunning() && (System.currentTimeMillis()-time < DELAY))
			{
				Thread.sleep(MILLIS_TO_SLEEP);
			}
            Universe.logger.info("Stopped");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/** stops the behavior scheduler, waiting at most DELAY milliseconds for it to stop */ 
	public void stopBehaviorScheduler()
	{
		if (!view.isBehaviorSchedulerRunning())
			return;
            
		Universe.logger.info("Stopping...");
		long time = System.currentTimeMillis();
		view.stopBehaviorScheduler();
		
		try {
			// Same bounded wait as stopView, applied to the behavior scheduler.
			while (view.isBehaviorSchedulerRunning() && (System.currentTimeMillis()-time < DELAY))
            {
				Thread.sleep(MILLIS_TO_SLEEP);
            }
            Universe.logger.info("Stopped.");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
    
	protected void attachedInternal()
	{
		// Fires only for non-root proxies whose canvas has not yet been placed in a GUI container.
		if (!isRoot() && needsGUI())
	        fireSceneChanged(this, getParent());
	}
	
    protected void preDetach(boolean delete)
	{
		// Parent navigation is switched off on every detach, deleted or not.
		if (navigateParent)
			setNavigateParent(false);
		if (!delete)
			return;
		// Only deletion unregisters the proxy and disposes its view; a plain detach keeps both.
		ALL_VIEW_PROXIES.remove(this);
		disposeView();
	}
	
	protected void detachedInternal(NodeProxy parent, boolean delete)
	{
		if (!delete)
			return;
		// After this, methods that use pickNav or pickNavBG can no longer be called.
		pickNavBG = null;
		pickNav = null;			
	}
    
    /** look at the current selection */
	public void lookAtCurrentSelection()
	{
		pickNav.lookAtCurrentSelection();
	}
    
    /**
     * Empty: no extra Java3D capabilities are set for this node.
     */
    protected void setCapabilities()
    {
    }

	/** returns the shared PhysicalEnvironment */
	public static PhysicalEnvironment getPrimaryPhysicalEnvironment() 
	{	
		return physEnv;
	}
    
}
