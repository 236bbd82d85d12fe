package braderen.proxy;

import braderen.core.BradeRenConstants;
import braderen.core.BradeRenUtility;
import braderen.core.Universe;
import braderen.event.ProxyChangeListener;
import braderen.event.SceneChangeListener;
import braderen.j3dextensions.CollisionTransformGroup;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * The base of every proxy. A proxy wraps one Java 3D node in a branch of its own:
 * <code>bg</code> (a BranchGroup whose user data is the proxy) holds <code>tg</code> (a
 * CollisionTransformGroup that places the node), which holds the node as child 0 and then the
 * branch groups of the child proxies (see getParentGroup). The proxy is saved as the user data of
 * its branch group: references to other proxies, listeners and Java 3D objects are transient and
 * rebuilt by restoreState.
 */
public abstract class NodeProxy implements Serializable
{
	/** Added to keep compiler happy */
	private static final long serialVersionUID = 1L;

	/** When set, no proxy shows its bounds (the player sets it before loading). */
	public static boolean NO_BOUNDS = false;

	// Trigger sources, indexes into triggerStates
	private static final int PARENT = 0;
	private static final int CHILD = 1;
	private static final int SELECT = 2;
	private static final int COLLIDE = 3;
	private static final int VALUE = 4;

	private static final List<SceneChangeListener> GLOBAL_LISTENERS =
		new CopyOnWriteArrayList<SceneChangeListener>();

	protected transient Node node;
	protected transient BranchGroup bg;
	protected transient CollisionTransformGroup tg;
	protected transient Transform3D transformTemp = new Transform3D();

	private transient NodeProxy parent;
	private transient List<NodeProxy> children = new CopyOnWriteArrayList<NodeProxy>();
	private transient List<ProxyChangeListener> proxyListeners;
	private transient List<NodeProxy> collisionObjects = new CopyOnWriteArrayList<NodeProxy>();
	private transient boolean[] triggerStates = new boolean[5];
	private transient BranchGroup boundsBranch;
	private transient boolean deleted;

	protected String name;
	protected boolean showBounds = true;
	private Color boundsColor = Color.YELLOW;
	protected final Vector3d rotFactors = new Vector3d(1d, 1d, 1d);
	protected final Vector3d transFactors = new Vector3d(1d, 1d, 1d);
	private double[] home = new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	private boolean transformLocked;
	private boolean pickable = true;
	private boolean optimized;

	protected boolean enabled = true;
	private boolean postedEnabled = true; // the state last posted; a new proxy starts enabled
	private float value;
	private float defaultValue;
	private float thresholdValue;
	private float incrementValue = 1f;
	private boolean incrementValueOnEnable;
	private boolean incrementValueOnTrigger;
	private boolean selectOnTrigger;
	private boolean triggeredOnValue;
	protected boolean triggerParent;
	private boolean triggeredByChild;
	private boolean triggeredByParent;
	private boolean triggeredOnSelect;
	private boolean triggeredOnCollide;
	private boolean triggeredAsToggle;
	private boolean triggersCombined;

	protected float virtualMass = 1f;
	protected float hardness = 0.5f;
	protected float elasticity = 0.5f;
	private final Vector3d inertialVector = new Vector3d();

	/** For proxies that suppress their visible representation (their bounds). */
	protected boolean suppressCorporeal;

///////////////////////////////////////////////////////////////////////////////////////

	/** For serialization, and for clones, which restoreState completes. */
	protected NodeProxy() { }

	/**
	 * Wraps the node. A BranchGroup handed in serves as the proxy's own bg; any other node goes
	 * into a new bg, under tg.
	 */
	protected NodeProxy(Node j3dNode)
	{
		node = j3dNode;
		bg = (j3dNode instanceof BranchGroup) ? (BranchGroup)j3dNode : new BranchGroup();
		tg = new CollisionTransformGroup();
		bg.addChild(tg);
		if(j3dNode != bg)
			tg.addChild(j3dNode);
		bg.setUserData(this);

		bg.setCapability(BranchGroup.ALLOW_DETACH);
		setGroupCapabilities(bg);
		setGroupCapabilities(tg);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		j3dNode.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
		j3dNode.setCapability(Node.ALLOW_PARENT_READ);
		j3dNode.setCapability(Node.ALLOW_BOUNDS_READ);
		j3dNode.setCapability(Node.ALLOW_PICKABLE_READ);
		j3dNode.setCapability(Node.ALLOW_PICKABLE_WRITE);

		name = j3dNode.getName() != null ? j3dNode.getName()
			: getClass().getSimpleName().replace("Proxy", "");
		setCapabilities();
	}

	private static void setGroupCapabilities(Group group)
	{
		group.setCapability(Group.ALLOW_CHILDREN_READ);
		group.setCapability(Group.ALLOW_CHILDREN_WRITE);
		group.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		group.setCapability(Node.ALLOW_LOCAL_TO_VWORLD_READ);
		group.setCapability(Node.ALLOW_PARENT_READ);
		group.setCapability(Node.ALLOW_BOUNDS_READ);
	}

//////////////////////////////////////////////////////////////////////////
// Overridden by the subclasses

	/** Sets the capabilities the proxy needs on its node while it is not live. */
	protected abstract void setCapabilities();

	/** Return a message which we want shown when this node is selected. */
	public abstract String getNodeTypeDescription();

	public Node getJ3DNode()
	{
		return node;
	}

	/** The group that holds the branch groups of the children. */
	public Group getParentGroup()
	{
		return tg;
	}

	/** Whether a child of this class may stand anywhere below this proxy. */
	public boolean canContain(Class<? extends NodeProxy> clazz)
	{
		return true;
	}

	/** Whether the proxy may be attached as a child of this one now. */
	protected boolean canAttach(NodeProxy proxy)
	{
		return true;
	}

	/** Whether this proxy may be attached under the parent. */
	protected boolean canBeAttached(NodeProxy parent)
	{
		return true;
	}

	public boolean canContainMultiple()
	{
		return true;
	}

	public boolean canBePickable()
	{
		return true;
	}

	/** Called after this proxy was attached to its parent or the root. */
	protected void attachedInternal() { }

	/** Called after a child was attached to this proxy. */
	protected void childAttachedInternal(NodeProxy child, boolean notifyListeners) { }

	/** Called before this proxy is detached; delete says whether it is deleted too. */
	protected void preDetach(boolean delete) { }

	/** Called before a child is detached from this proxy. */
	protected void preChildDetach(NodeProxy child) { }

	/** Called after this proxy was detached from the parent (null for the root). */
	protected void detachedInternal(NodeProxy parent, boolean delete) { }

	/** Leaves out what must not be saved or cloned with the proxy. */
	protected void preSaveOrCloneInternal(boolean clone) { }

	/** Puts back what preSaveOrCloneInternal left out. */
	protected void postSaveOrCloneInternal(boolean clone) { }

	/** Restores the transient state of this proxy, after its bg and tg were set. */
	protected void restoreStateInternal(BranchGroup branchGroup, boolean clone, NodeProxy original)
	{
		node = tg.getChild(0);
	}

	/** Clears the capabilities that the proxy no longer needs once optimized. */
	protected void optimizeInternal() { }

//////////////////////////////////////////////////////////////////////////
// Tree

	public NodeProxy getParent()
	{
		return parent;
	}

	public List<NodeProxy> getChildren()
	{
		return children;
	}

	public int getNumChildren()
	{
		return children.size();
	}

	public boolean hasChildren()
	{
		return !children.isEmpty();
	}

	public boolean isRoot()
	{
		return parent == null;
	}

	/** The topmost ancestor; null for a root, which has none. */
	public NodeProxy getRootParent()
	{
		if(parent == null)
			return null;
		NodeProxy root = parent;
		while(root.parent != null)
			root = root.parent;
		return root;
	}

	public BranchGroup getBranchGroup()
	{
		return bg;
	}

	public TransformGroup getTransformGroup()
	{
		return tg;
	}

	public boolean isLive()
	{
		return bg.isLive();
	}

	public boolean isInBackground()
	{
		return parent instanceof BackgroundProxy;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	/**
	 * Attaches the child: its branch goes into getParentGroup().
	 * @throws IllegalArgumentException if this proxy can't hold the child or the child refuses it
	 */
	public void attachChild(NodeProxy child, boolean notifyListeners)
	{
		checkAttach(child);
		if(child.parent != null || child.isLive())
			child.detach(false, false);
		getParentGroup().addChild(child.bg);
		childAttached(child, notifyListeners);
	}

	/**
	 * Applies the attach rules, canAttach and canBeAttached.
	 * @throws IllegalArgumentException if this proxy can't hold the child or the child refuses it
	 */
	protected void checkAttach(NodeProxy child)
	{
		if(!canAttach(child) || !child.canBeAttached(this))
			throw new IllegalArgumentException(getName() + " cannot hold " + child.getName());
	}

	/** Records the child, whose branch is already in place, and runs the attach hooks. */
	protected void childAttached(NodeProxy child, boolean notifyListeners)
	{
		child.parent = this;
		if(!children.contains(child))
			children.add(child);
		childAttachedInternal(child, notifyListeners);
		child.attachedInternal();
		if(notifyListeners)
			fireSceneChanged(child, this);
	}

	/**
	 * Makes this proxy a root: its branch is added to the Locale. Every proxy of the branch,
	 * which is live now, is reported to the scene listeners, so that each view gets its canvas.
	 */
	public void attachToRoot()
	{
		if(parent != null || isLive())
			detach(false, false);
		Universe.getLocale().addBranchGraph(bg);
		attachedInternal();
		fireSceneChangedRecursive(this);
	}

	private static void fireSceneChangedRecursive(NodeProxy proxy)
	{
		fireSceneChanged(proxy, proxy.parent);
		for(NodeProxy child : proxy.children)
			fireSceneChangedRecursive(child);
	}

	/**
	 * Detaches this proxy from its parent or the Locale. A delete deletes the children first,
	 * and the deleted proxy tells its listeners so (isDeleted).
	 * @return the former parent, null for a root
	 */
	public NodeProxy detach(boolean delete, boolean notifyListeners)
	{
		if(delete)
		{
			for(NodeProxy child : children)
				child.detach(true, notifyListeners);
		}
		final NodeProxy former = parent;
		preDetach(delete);
		if(former != null)
			former.preChildDetach(this);
		if(bg.isLive() || bg.getParent() != null)
			bg.detach();
		if(former != null)
			former.children.remove(this);
		parent = null;
		if(delete)
		{
			showBoundsBox(false);
			deleted = true;
		}
		detachedInternal(former, delete);
		if(delete)
			fireProxyStateChanged();
		if(notifyListeners)
			fireSceneChanged(this, former);
		return former;
	}

//////////////////////////////////////////////////////////////////////////
// Transform

	public void getTransform(Transform3D transform)
	{
		tg.getTransform(transform);
	}

	/** Sets the transform through tg, so that collisions apply; ignored while locked. */
	public void setTransform(Transform3D transform)
	{
		if(transformLocked)
			return;
		tg.setTransform(transform);
	}

	public void setTransformLocked(boolean locked)
	{
		transformLocked = locked;
	}

	/** The transform from this proxy's local coordinates (inside tg) to the virtual world. */
	public void getCompositeTransform(Transform3D t1)
	{
		if(bg.isLive())
			bg.getLocalToVworld(t1);
		else if(parent != null)
			parent.getCompositeTransform(t1);
		else
			t1.setIdentity();
		final Transform3D t2 = new Transform3D();
		tg.getTransform(t2);
		t1.mul(t2);
	}

	public Vector3d getPosition()
	{
		final Vector3d position = new Vector3d();
		getTransform(transformTemp);
		transformTemp.get(position);
		return position;
	}

	public void setPosition(Vector3d position)
	{
		getTransform(transformTemp);
		transformTemp.setTranslation(position);
		setTransform(transformTemp);
	}

	public Matrix3d getRotation()
	{
		final Matrix3d rotation = new Matrix3d();
		getTransform(transformTemp);
		transformTemp.get(rotation);
		return rotation;
	}

	public void setRotation(Matrix3d rotation)
	{
		getTransform(transformTemp);
		transformTemp.setRotation(rotation);
		setTransform(transformTemp);
	}

	public Vector3d getScale()
	{
		final Vector3d scale = new Vector3d();
		getTransform(transformTemp);
		transformTemp.getScale(scale);
		return scale;
	}

	public void setScale(Vector3d scale)
	{
		getTransform(transformTemp);
		transformTemp.setScale(scale);
		setTransform(transformTemp);
	}

	public void setHomeTransform(Transform3D transform)
	{
		transform.get(home);
	}

	/** Puts the proxy back at its home transform. */
	public void goHome()
	{
		setTransform(new Transform3D(home));
	}

	public void getTransFactors(Tuple3d factors)
	{
		factors.set(transFactors);
	}

	public void getRotFactors(Tuple3d factors)
	{
		factors.set(rotFactors);
	}

//////////////////////////////////////////////////////////////////////////
// Geometry and bounds

	public Bounds getBounds()
	{
		return getGeometricBounds();
	}

	public void setBounds(BoundingSphere bounds)
	{
		fireProxyPropertyChanged(null);
	}

	/**
	 * The box round the geometry of this proxy and its children, in local coordinates (inside
	 * tg); empty where there is no geometry.
	 */
	public BoundingBox getGeometricBounds()
	{
		final BoundingBox box = new BoundingBox((Bounds)null);
		if(node instanceof Shape3D)
			box.combine(node.getBounds());
		final Transform3D t = new Transform3D();
		for(NodeProxy child : children)
		{
			final BoundingBox childBox = child.getGeometricBounds();
			if(childBox.isEmpty())
				continue;
			child.getTransform(t);
			childBox.transform(t);
			box.combine(childBox);
		}
		return box;
	}

	public Point3d getLocalGeometricCenter()
	{
		final BoundingBox box = getGeometricBounds();
		if(box.isEmpty())
			return new Point3d(BradeRenConstants.ORIGIN);
		return BradeRenUtility.findCenterOfBoundingBox(box);
	}

	public Point3d getWorldGeometricCenter()
	{
		final Point3d center = getLocalGeometricCenter();
		final Transform3D t = new Transform3D();
		getCompositeTransform(t);
		t.transform(center);
		return center;
	}

	/** The size of the geometric bounds along x, y and z. */
	public Point3d getDimensions()
	{
		final BoundingBox box = getGeometricBounds();
		final Point3d dimensions = new Point3d();
		if(box.isEmpty())
			return dimensions;
		final Point3d lower = new Point3d();
		box.getUpper(dimensions);
		box.getLower(lower);
		dimensions.sub(lower);
		return dimensions;
	}

	public void setShowBounds(boolean show)
	{
		showBounds = show;
		if(!show)
			showBoundsBox(false);
	}

	public void setBoundsColor(Color color)
	{
		boundsColor = color;
	}

	/** Shows a box round the geometry while the proxy is selected. */
	private void showBoundsBox(boolean show)
	{
		if(boundsBranch != null)
		{
			boundsBranch.detach();
			boundsBranch = null;
		}
		final BoundingBox box = getGeometricBounds();
		if(!show || !showBounds || NO_BOUNDS || suppressCorporeal || box.isEmpty())
			return;
		final Point3d upper = new Point3d();
		final Point3d lower = new Point3d();
		box.getUpper(upper);
		box.getLower(lower);
		final Appearance appearance = new Appearance();
		appearance.setPolygonAttributes(
			new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0));
		appearance.setColoringAttributes(
			new ColoringAttributes(new Color3f(boundsColor), ColoringAttributes.SHADE_FLAT));
		final Shape3D shape = new Shape3D(BradeRenUtility.createBoxFromPoints(upper, lower), appearance);
		shape.setPickable(false);
		shape.setCollidable(false);
		boundsBranch = new BranchGroup();
		boundsBranch.setCapability(BranchGroup.ALLOW_DETACH);
		boundsBranch.addChild(shape);
		tg.addChild(boundsBranch);
	}

//////////////////////////////////////////////////////////////////////////
// Events

	public static void addGlobalSceneChangeListener(SceneChangeListener listener)
	{
		GLOBAL_LISTENERS.add(listener);
	}

	public static void removeGlobalSceneChangeListener(SceneChangeListener listener)
	{
		GLOBAL_LISTENERS.remove(listener);
	}

	public static void fireSceneChanged(NodeProxy child, NodeProxy parent)
	{
		for(SceneChangeListener listener : GLOBAL_LISTENERS)
			listener.sceneChanged(child, parent);
	}

	private List<ProxyChangeListener> getProxyListeners()
	{
		if(proxyListeners == null)
			proxyListeners = new CopyOnWriteArrayList<ProxyChangeListener>();
		return proxyListeners;
	}

	public void addProxyChangeListener(ProxyChangeListener listener)
	{
		getProxyListeners().add(listener);
	}

	public void removeProxyChangeListener(ProxyChangeListener listener)
	{
		getProxyListeners().remove(listener);
	}

	public void fireProxyStateChanged()
	{
		for(ProxyChangeListener listener : getProxyListeners())
			listener.proxyStateChanged(this);
	}

	protected void fireProxyPropertyChanged(Object oldValue)
	{
		for(ProxyChangeListener listener : getProxyListeners())
			listener.proxyPropertyChanged(this, oldValue);
	}

	/** Tells the listeners that the transform was changed. */
	public void fireNodeTransformChanged()
	{
		fireProxyPropertyChanged(null);
	}

//////////////////////////////////////////////////////////////////////////
// Selection and picking

	/** The proxy was picked: shows its bounds, tells the scene listeners, may trigger it. */
	public void selected(boolean notifyListeners)
	{
		showBoundsBox(true);
		if(notifyListeners)
		{
			for(SceneChangeListener listener : GLOBAL_LISTENERS)
				listener.proxySelection(this, true);
		}
		if(triggeredOnSelect)
			triggered(SELECT, true);
	}

	public void unSelected(boolean notifyListeners)
	{
		showBoundsBox(false);
		if(notifyListeners)
		{
			for(SceneChangeListener listener : GLOBAL_LISTENERS)
				listener.proxySelection(this, false);
		}
		if(triggeredOnSelect)
			triggered(SELECT, false);
	}

	public boolean isMouseSelectable()
	{
		return pickable;
	}

	public boolean isPickable()
	{
		return pickable;
	}

	/** Makes the node pickable or not; a proxy that can't be pickable stays unpickable. */
	public void setPickable(boolean pick)
	{
		pickable = pick && canBePickable();
		node.setPickable(pickable);
	}

//////////////////////////////////////////////////////////////////////////
// Enable, value and triggers

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enable)
	{
		enabled = enable;
		postEnabled(enable);
	}

	/**
	 * Runs after every setEnabled: adds the increment when the proxy becomes enabled, passes the
	 * state on to the parent when it is set to trigger it, and tells the listeners.
	 */
	protected void postEnabled(boolean enable)
	{
		final boolean becomesEnabled = enable && !postedEnabled;
		postedEnabled = enable;
		if(becomesEnabled && incrementValueOnEnable)
			setValue(value + incrementValue);
		if(triggerParent && parent != null)
			parent.childTriggered(this, enable);
		fireProxyStateChanged();
	}

	/** Brings the value back to the default value. */
	public void reset()
	{
		resetValue();
	}

	protected void resetValue()
	{
		setValue(defaultValue);
	}

	public float getValue()
	{
		return value;
	}

	public float getDefaultValue()
	{
		return defaultValue;
	}

	/**
	 * Sets the value and tells the listeners. Triggered on value, the proxy is triggered true when
	 * the value reaches the threshold and false when it falls below.
	 */
	public void setValue(float v)
	{
		final float oldValue = value;
		setValueInternal(v);
		fireProxyPropertyChanged(Float.valueOf(oldValue));
		final boolean reached = v >= thresholdValue;
		if(triggeredOnValue && reached != (oldValue >= thresholdValue))
			triggered(VALUE, reached);
	}

	protected void setValueInternal(float v)
	{
		value = v;
	}

	public void setThresholdValue(float thresholdValue)
	{
		this.thresholdValue = thresholdValue;
	}

	public void setDefaultValue(float val)
	{
		defaultValue = val;
	}

	public void setIncrementValue(float fValue)
	{
		incrementValue = fValue;
	}

	public void setIncrementValueOnEnable(boolean value)
	{
		incrementValueOnEnable = value;
	}

	public void setIncrementValueOnTrigger(boolean value)
	{
		incrementValueOnTrigger = value;
	}

	public void setSelectOnTrigger(boolean selectOnTrigger)
	{
		this.selectOnTrigger = selectOnTrigger;
	}

	public void setTriggeredOnValue(boolean value)
	{
		triggeredOnValue = value;
	}

	public boolean isTriggerParent()
	{
		return triggerParent;
	}

	public void setTriggerParent(boolean value)
	{
		triggerParent = value;
	}

	public void setTriggeredByChild(boolean value)
	{
		triggeredByChild = value;
	}

	public void setTriggeredByParent(boolean value)
	{
		triggeredByParent = value;
	}

	public void setTriggeredOnSelect(boolean value)
	{
		triggeredOnSelect = value;
	}

	public void setTriggeredOnCollide(boolean value)
	{
		triggeredOnCollide = value;
	}

	public void setTriggeredAsToggle(boolean value)
	{
		triggeredAsToggle = value;
	}

	public void setTriggersCombined(boolean value)
	{
		triggersCombined = value;
	}

	/** The parent triggers this proxy, when it is triggered by its parent. */
	public void parentTriggered(boolean state)
	{
		if(triggeredByParent)
			triggered(PARENT, state);
	}

	/** A child triggers this proxy, when it is triggered by a child. */
	public void childTriggered(NodeProxy child, boolean state)
	{
		if(triggeredByChild)
			triggered(CHILD, state);
	}

	/**
	 * As a toggle a true state flips the enabled state and a false one is ignored; otherwise
	 * enabled follows the state, or with triggers combined, every set source together.
	 */
	private void triggered(int source, boolean state)
	{
		triggerStates[source] = state;
		if(triggeredAsToggle)
		{
			if(state)
				setEnabled(!isEnabled());
		}
		else
			setEnabled(triggersCombined ? isEverySourceTriggered() : state);
		if(state && incrementValueOnTrigger)
			setValue(value + incrementValue);
		if(state && selectOnTrigger && source != SELECT)
			selected(true);
	}

	private boolean isEverySourceTriggered()
	{
		final boolean[] sources = { triggeredByParent, triggeredByChild, triggeredOnSelect,
			triggeredOnCollide, triggeredOnValue };
		for(int i = 0; i < sources.length; i++)
		{
			if(sources[i] && !triggerStates[i])
				return false;
		}
		return true;
	}

//////////////////////////////////////////////////////////////////////////
// Physics and collision

	public float getVirtualMass()
	{
		return virtualMass;
	}

	public float getHardness()
	{
		return hardness;
	}

	public float getElasticity()
	{
		return elasticity;
	}

	public void getInertialVector(Vector3d vector)
	{
		vector.set(inertialVector);
	}

	public void setInertialVector(Vector3d vector)
	{
		inertialVector.set(vector);
	}

	/** True under an enabled InertialPhysicsProxy, which moves this proxy by its inertia. */
	public boolean isInertialPhysics()
	{
		return parent instanceof InertialPhysicsProxy && parent.isEnabled();
	}

	public boolean isCollisionAvoid()
	{
		return tg.isCollisionAvoid();
	}

	public boolean isInCollision()
	{
		return !collisionObjects.isEmpty();
	}

	/** The proxies this one is in collision with, the first met first. */
	public List<NodeProxy> getCollisionObjects()
	{
		return collisionObjects;
	}

	/** This proxy moved into the object; the object hears of it, and this may be triggered. */
	public void collideEnter(NodeProxy object, PickInfo[] pickInfos)
	{
		final boolean entering = collisionObjects.isEmpty();
		if(!collisionObjects.contains(object))
			collisionObjects.add(object);
		object.collideInProgressWithSubject(this, pickInfos);
		if(entering && triggeredOnCollide)
			triggered(COLLIDE, true);
	}

	/** This proxy moved clear of what it collided with. */
	public void collideExit()
	{
		collisionObjects.clear();
		if(triggeredOnCollide)
			triggered(COLLIDE, false);
	}

	/** The subject collides with this proxy. */
	protected void collideInProgressWithSubject(NodeProxy subjectProxy, PickInfo[] pInfo) { }

//////////////////////////////////////////////////////////////////////////
// Save, load, clone, optimize

	/** Runs preSaveOrCloneInternal on this proxy and every proxy below it. */
	public void preSaveOrClone(boolean clone)
	{
		showBoundsBox(false);
		preSaveOrCloneInternal(clone);
		for(NodeProxy child : children)
			child.preSaveOrClone(clone);
	}

	/** Runs postSaveOrCloneInternal on this proxy and every proxy below it. */
	public void postSaveOrClone(boolean clone)
	{
		for(NodeProxy child : children)
			child.postSaveOrClone(clone);
		postSaveOrCloneInternal(clone);
	}

	/**
	 * Restores this proxy on its branch group, read from a file or cloned, and then the proxies
	 * below it, parents before children. A clone takes the settings of the original.
	 */
	public void restoreState(BranchGroup branchGroup, boolean clone, NodeProxy original)
	{
		bg = branchGroup;
		bg.setUserData(this);
		tg = (CollisionTransformGroup)bg.getChild(0);
		if(transformTemp == null)
			transformTemp = new Transform3D();
		children = new CopyOnWriteArrayList<NodeProxy>();
		collisionObjects = new CopyOnWriteArrayList<NodeProxy>();
		triggerStates = new boolean[5];
		if(clone)
			copySettings(original);
		restoreStateInternal(branchGroup, clone, original);
		restoreProxiesIn(getParentGroup(), clone, true);
		restoreProxiesIn(bg, clone, false);
	}

	/** Gives the proxies in the cloned branch new proxies of the same classes. */
	protected void cloneProxiesRecursive(BranchGroup branch)
	{
		restoreProxiesIn(branch, true, branch == getParentGroup());
	}

	/**
	 * Restores the proxies whose branch groups stand in the group, or below it, and are not
	 * restored yet. Those directly in the group become children when link is set.
	 */
	private void restoreProxiesIn(Group group, boolean clone, boolean link)
	{
		final Enumeration<?> nodes = group.getAllChildren();
		while(nodes.hasMoreElements())
		{
			final Node child = (Node)nodes.nextElement();
			if(child.getUserData() instanceof NodeProxy && child.getUserData() != this)
			{
				NodeProxy proxy = (NodeProxy)child.getUserData();
				final boolean restored = proxy.bg == child;
				if(!restored && clone)
					proxy = newInstance(proxy.getClass());
				if(link)
				{
					proxy.parent = this;
					if(!children.contains(proxy))
						children.add(proxy);
				}
				if(!restored)
					proxy.restoreState((BranchGroup)child, clone, clone ? (NodeProxy)child.getUserData() : null);
			}
			else if(child instanceof Group && child != getParentGroup())
				restoreProxiesIn((Group)child, clone, false);
		}
	}

	private static NodeProxy newInstance(Class<? extends NodeProxy> clazz)
	{
		try
		{
			final java.lang.reflect.Constructor<? extends NodeProxy> constructor =
				clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot clone " + clazz.getName(), e);
		}
	}

	private void copySettings(NodeProxy original)
	{
		name = original.name;
		showBounds = original.showBounds;
		boundsColor = original.boundsColor;
		rotFactors.set(original.rotFactors);
		transFactors.set(original.transFactors);
		home = original.home.clone();
		transformLocked = original.transformLocked;
		pickable = original.pickable;
		enabled = original.enabled;
		postedEnabled = original.postedEnabled;
		value = original.value;
		defaultValue = original.defaultValue;
		thresholdValue = original.thresholdValue;
		incrementValue = original.incrementValue;
		incrementValueOnEnable = original.incrementValueOnEnable;
		incrementValueOnTrigger = original.incrementValueOnTrigger;
		selectOnTrigger = original.selectOnTrigger;
		triggeredOnValue = original.triggeredOnValue;
		triggerParent = original.triggerParent;
		triggeredByChild = original.triggeredByChild;
		triggeredByParent = original.triggeredByParent;
		triggeredOnSelect = original.triggeredOnSelect;
		triggeredOnCollide = original.triggeredOnCollide;
		triggeredAsToggle = original.triggeredAsToggle;
		triggersCombined = original.triggersCombined;
		virtualMass = original.virtualMass;
		hardness = original.hardness;
		elasticity = original.elasticity;
		inertialVector.set(original.inertialVector);
		suppressCorporeal = original.suppressCorporeal;
	}

	/**
	 * A copy of this proxy and its subtree, with new proxies of the same classes and their
	 * settings; not attached. A live branch leaves its place for the cloning (Java 3D clones no
	 * live node) and goes back to it, without the detach and attach hooks.
	 */
	public NodeProxy copy()
	{
		final boolean wasLive = isLive();
		final Group holder = (Group)bg.getParent();
		final int index = holder == null ? -1 : holder.indexOfChild(bg);
		if(wasLive && holder != null)
			holder.removeChild(index);
		else if(wasLive)
			Universe.getLocale().removeBranchGraph(bg);
		preSaveOrClone(true);
		final BranchGroup branch;
		try
		{
			branch = (BranchGroup)bg.cloneTree(true);
		}
		finally
		{
			postSaveOrClone(true);
			if(wasLive && holder != null)
				holder.insertChild(bg, index);
			else if(wasLive)
				Universe.getLocale().addBranchGraph(bg);
		}
		final NodeProxy proxy = newInstance(getClass());
		proxy.restoreState(branch, true, this);
		return proxy;
	}

	/**
	 * Runs every optimizeInternal hook down the tree and marks the proxies optimized. As
	 * capabilities can't be changed while live, and node components may be shared with the rest
	 * of the scene, a live proxy's whole scene leaves the Locale for it and comes back, without
	 * the detach and attach hooks.
	 */
	public void optimize()
	{
		final List<NodeProxy> roots = isLive() ? Universe.getRootProxies() : new ArrayList<NodeProxy>();
		for(NodeProxy root : roots)
			Universe.getLocale().removeBranchGraph(root.bg);
		optimizeRecursive();
		for(NodeProxy root : roots)
			Universe.getLocale().addBranchGraph(root.bg);
	}

	private void optimizeRecursive()
	{
		optimizeInternal();
		optimized = true;
		for(NodeProxy child : children)
			child.optimizeRecursive();
	}

	public boolean isOptimized()
	{
		return optimized;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		fireProxyPropertyChanged(null);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
