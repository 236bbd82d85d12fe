package braderen.proxy;

import com.sun.j3d.utils.geometry.Text2D;

import braderen.core.Universe;

import java.awt.Color;
import java.awt.Font;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.vecmath.Color3f;

public class Text2DProxy extends Shape3DProxy
{

    private static final String LABEL = "Label";

    /**
     * Font size handed to every Text2D this class creates.
     */
    public static final int SIZE = 64;

    public static final Color3f COLOR_DEFAULT = new Color3f(Color.BLACK);
    private static final long serialVersionUID = 1L;
    private boolean useValueAsLabel = false;

    public boolean isUseValueAsLabel()
    {
        return useValueAsLabel;
    }

    public void setUseValueAsLabel(boolean bool)
    {
        useValueAsLabel = bool;
        // The label is rewritten with the current value whether the flag is being switched on or
        // off.
        setLabel(String.valueOf(getValue()));
    }

    @Override
    protected void setValueInternal(float v)
    {
        super.setValueInternal(v);
        // Only while the flag is on does a value change rewrite the text.
        if (useValueAsLabel)
        {
            setLabel(String.valueOf(getValue()));
        }
    }

    protected Text2DProxy()
    {
    }


    @Override
    public String getNodeTypeDescription()
    {
        return "A 2-dimensional text label";
    }

    public Text2DProxy(Text2D j3dText2D)
    {
        super(j3dText2D);
    }

    @Override
    public Text2D getJ3DNode()
    {
        return (Text2D) node;
    }

    public String getText()
    {
        return ((Text2D) node).getString();
    }

    public void setLabel(String lString)
    {
        // remove from world, so it can be regenerated cleanly.
        boolean wasLive = isLive();
        NodeProxy parent = null;
        // A live label is detached before its text changes, then reattached under its old parent,
        // or under the locale if it had none.
        if (wasLive)
        {
            parent = getParent();
            bg.detach();
        }

        setString(lString);
        // Capabilities are applied again after every text change, while the node is still
        // detached.
        setCapabilities();

        if (!wasLive)
        {
            return;
        }

        // re-attach the regenerated label where it was
        if (parent == null)
        {
            // no parent: attach directly to the locale
            Universe.getLocale().addBranchGraph(bg);
        }
        else
        {
            parent.getParentGroup().addChild(bg);
        }
    }

    // refresh value for label after loading
    @Override
    protected void restoreStateInternal(
        BranchGroup branchGroup, boolean clone, NodeProxy original)
    {
        super.restoreStateInternal(branchGroup, clone, original);
        if (clone)
        {
            useValueAsLabel = ((Text2DProxy) original).useValueAsLabel;
        }
        if (useValueAsLabel)
        {
            // Calls setString directly instead of setLabel, so restoring never detaches or
            // reattaches the graph.
            setString(String.valueOf(getValue()));
        }
        // A loaded Text2D is rebuilt with an appearance of its own, which gets the capabilities
        // and attributes again.
        setCapabilities();
    }

    /**
     * Text2D reads its texture from the Appearance, out of which setCapabilities moves it into a
     * texture unit; it is put back first.
     */
    private void setString(String lString)
    {
        final Appearance appear = getJ3DNode().getAppearance();
        if (appear.getTexture() == null && appear.getTextureUnitCount() > 0)
        {
            appear.setTexture(appear.getTextureUnitState(0).getTexture());
            appear.setTextureUnitState(null);
        }
        getJ3DNode().setString(lString);
    }

    public static NodeProxy createInstance()
    {
        // The default label reads "Label", in plain black SansSerif at size SIZE.
        Text2DProxy label = new Text2DProxy(new Text2D(LABEL, COLOR_DEFAULT, "SansSerif", SIZE, Font.PLAIN));
        return label;
    }

    public static NodeProxy createInstance(String string)
    {
        Text2DProxy label = new Text2DProxy(new Text2D(string, COLOR_DEFAULT, "SansSerif", SIZE, Font.PLAIN));
        return label;
    }
}
