package oracle.ord.media.jai.ops;

import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;
import javax.media.jai.PointOpImage;

class SetLayoutOpImage extends PointOpImage
{
  // If layout is non-null, return a clone of it, filling in the color
  //   model and sample model from image where layout does not set them.
  // If layout is null, return a new ImageLayout built from image. If
  //   colorModel or sampleModel is non-null, set them on the return.
  private static ImageLayout layoutHelper(ImageLayout layout,
                                          ColorModel colorModel,
                                          SampleModel sampleModel,
                                          RenderedImage image)
  {
    ImageLayout result = null;
    if (null == layout)
    {
      result = new ImageLayout(image);
      if (null != colorModel)
        result.setColorModel(colorModel);
      if (null != sampleModel)
        result.setSampleModel(sampleModel);
    }
    else
    {
      result = (ImageLayout) layout.clone();
      if (!layout.isValid(ImageLayout.COLOR_MODEL_MASK))
        result.setColorModel(image.getColorModel());
      if (!layout.isValid(ImageLayout.SAMPLE_MODEL_MASK))
        result.setSampleModel(image.getSampleModel());
    }
    return result;
  }

  public SetLayoutOpImage(RenderedImage source,
                          ImageLayout layout,
                          ColorModel colorModel,
                          SampleModel sampleModel)
  {
    super(PlanarImage.wrapRenderedImage(source).createSnapshot(),
          layoutHelper(layout, colorModel, sampleModel, source),
          null, false);
  }

  public Raster computeTile(int tileX, int tileY)
  {
    return getSourceImage(0).getTile(tileX, tileY);
  }

  public boolean computesUniqueTiles()
  {
    return false;
  }

  public String[] getPropertyNames()
  {
    return getSourceImage(0).getPropertyNames();
  }

  public String[] getPropertyNames(String prefix)
  {
    return getSourceImage(0).getPropertyNames(prefix);
  }

  public Class getPropertyClass(String name)
  {
    return getSourceImage(0).getPropertyClass(name);
  }

  public Object getProperty(String name)
  {
    return getSourceImage(0).getProperty(name);
  }

  public void setProperty(String name, Object value)
  {
    getSourceImage(0).setProperty(name, value);
  }

  public void removeProperty(String name)
  {
    getSourceImage(0).removeProperty(name);
  }
}
