/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.RenderedOp), which no
 * registry serves: an operation node. It renders at once through the
 * operation's factory and hands the image calls on to the rendering;
 * properties are its own, then the rendering's, then the first source's.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

public class RenderedOp extends PlanarImage
{
  private final String opName;
  private final ParameterBlock args;
  private final RenderedImage rendering;

  RenderedOp(OperationRegistry registry, String opName, ParameterBlock args, RenderingHints hints)
  {
    this.opName = opName;
    this.args = registry.fillDefaults(opName, args);
    RenderingHints h = new RenderingHints(null);
    if (hints != null)
    {
      h.add(hints);
    }
    rendering = registry.getFactory(opName).create(this.args, h);
    if (rendering == null)
    {
      throw new IllegalArgumentException("Operation " + opName + " gave no image");
    }
    setImageLayout(new ImageLayout(), rendering);
    sampleModel = rendering.getSampleModel();
    for (Object s : args.getSources())
    {
      addSource(s);
    }
  }

  public String getOperationName()
  {
    return opName;
  }

  public ParameterBlock getParameterBlock()
  {
    return args;
  }

  public Object getSourceObject(int index)
  {
    return args.getSource(index);
  }

  public RenderedImage getRendering()
  {
    return rendering;
  }

  public Raster getTile(int tileX, int tileY)
  {
    return rendering.getTile(tileX, tileY);
  }

  public Raster getData()
  {
    return rendering.getData();
  }

  public Raster getData(Rectangle rect)
  {
    return rendering.getData(rect);
  }

  public WritableRaster copyData(WritableRaster raster)
  {
    return rendering.copyData(raster);
  }

  public Object getProperty(String name)
  {
    Object v = super.getProperty(name);
    if (v == Image.UndefinedProperty)
    {
      v = rendering.getProperty(name);
    }
    if ((v == Image.UndefinedProperty || v == null) && args.getNumSources() > 0
        && args.getSource(0) instanceof RenderedImage)
    {
      v = ((RenderedImage) args.getSource(0)).getProperty(name);
    }
    return v == null ? Image.UndefinedProperty : v;
  }

  public String[] getPropertyNames()
  {
    String[] names = union(super.getPropertyNames(), rendering.getPropertyNames());
    if (args.getNumSources() > 0 && args.getSource(0) instanceof RenderedImage)
    {
      names = union(names, ((RenderedImage) args.getSource(0)).getPropertyNames());
    }
    return names;
  }
}
