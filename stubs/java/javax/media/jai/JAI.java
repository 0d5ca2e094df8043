/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.JAI), which no registry
 * serves: creates operation nodes by name (any case) from the default
 * operation registry, which holds the standard operations of StandardOps and
 * those that callers register.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

public final class JAI
{
  /** A rendering hint key whose values must be of one class. */
  static final class HintKey extends RenderingHints.Key
  {
    private final Class type;

    HintKey(int id, Class type)
    {
      super(id);
      this.type = type;
    }

    public boolean isCompatibleValue(Object val)
    {
      return type.isInstance(val);
    }
  }

  /** Hint: the ImageLayout wished for the destination. */
  public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new HintKey(101, ImageLayout.class);

  /** Hint: how an operation extends its source beyond the borders. */
  public static final RenderingHints.Key KEY_BORDER_EXTENDER = new HintKey(102, BorderExtender.class);

  private static final JAI defaultInstance = new JAI();

  private final OperationRegistry registry = new OperationRegistry();
  private final TileCache tileCache = new TileCache();

  private JAI()
  {
    StandardOps.register(registry);
  }

  public static JAI getDefaultInstance()
  {
    return defaultInstance;
  }

  public OperationRegistry getOperationRegistry()
  {
    return registry;
  }

  public TileCache getTileCache()
  {
    return tileCache;
  }

  public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints)
  {
    // Only the hints given here are used, unlike JAI, whose create merges them with the default
    // instance's rendering hints.
    return new RenderedOp(defaultInstance.registry, opName, args, hints);
  }

  public static RenderedOp create(String opName, ParameterBlock args)
  {
    return create(opName, args, null);
  }

  public static RenderedOp create(String opName, Object param)
  {
    return create(opName, new ParameterBlock().add(param));
  }

  public static RenderedOp create(String opName, RenderedImage src)
  {
    return create(opName, new ParameterBlock().addSource(src));
  }

  public static RenderedOp create(String opName, RenderedImage src, Object param)
  {
    return create(opName, new ParameterBlock().addSource(src).add(param));
  }

  public static RenderedOp create(String opName, RenderedImage src, Object param1, Object param2)
  {
    return create(opName, new ParameterBlock().addSource(src).add(param1).add(param2));
  }
}
