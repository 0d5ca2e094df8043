package oracle.ord.media.img;

import javax.media.jai.JAI;
import javax.media.jai.OperationRegistry;

import oracle.ord.media.jai.ops.CopyBandDescriptor;
import oracle.ord.media.jai.ops.ForceComponentDescriptor;
import oracle.ord.media.jai.ops.SetLayoutDescriptor;
import oracle.ord.media.jai.ops.WrapNullDescriptor;

/**
 * This class contains methods for registering all the JAI operations
 * defined in oracle.ord.media.jai.ops.
 *
 */
public class Operations {

  private static boolean isLoaded = false;

  public static boolean isLoaded() {
    return isLoaded;
  }

  /**
   * Manually registers the operation descriptors and factories in
   * oracle.ord.media.jai.ops with the default JAI operation registry.
   * Does nothing if the operations are already registered.
   */
  public static synchronized void registerOps(boolean hasGUI) {
    if (isLoaded) return;

    JAI jai = JAI.getDefaultInstance();
    OperationRegistry registry = jai.getOperationRegistry();

    CopyBandDescriptor copyBandDescriptor = new CopyBandDescriptor();
    registry.registerDescriptor(copyBandDescriptor);
    registry.registerFactory("rendered", "copyband", "", copyBandDescriptor);

    ForceComponentDescriptor fCompDescriptor = new ForceComponentDescriptor();
    registry.registerDescriptor(fCompDescriptor);
    registry.registerFactory("rendered", "forcecomponent", "", fCompDescriptor);

    SetLayoutDescriptor setLayoutDesc = new SetLayoutDescriptor();
    registry.registerDescriptor(setLayoutDesc);
    registry.registerFactory("rendered", "setlayout", "", setLayoutDesc);

    WrapNullDescriptor wrapNullDesc = new WrapNullDescriptor();
    registry.registerDescriptor(wrapNullDesc);
    registry.registerFactory("rendered", "wrapnull", "", wrapNullDesc);

    isLoaded = true;
  }
}
