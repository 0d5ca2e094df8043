package oracle.ord.media.jai.ops;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

import oracle.ord.media.jai.codec.RIPropertyAdapter;

/* Median cut color quantization.
 */

public class MedianCutQuantizer {

    // Number of bits of precision for the RGB histogram
    private static final int RGB_HIST_DEPTH = 5;

    // Number of bits of precision for the ARGB histogram
    private static final int ARGB_HIST_DEPTH = 4;
    
    // Quantize 24 bit RGB image to 8 bit palette
    public static RenderedImage rgb24to8(RenderedImage src) {
	return rgb24to8(src, false, 1);
    }

    // Quantize 24 bit RGB image to 8 bit palette
    public static RenderedImage rgb24to8(RenderedImage src, int periodicity) {
	return rgb24to8(src, false, periodicity);
    }

    // Quantize 24 bit RGB image to 8 bit palette
    public static RenderedImage rgb24to8(RenderedImage src,
					 boolean bNoIndexMap) {
	return rgb24to8(src, bNoIndexMap, 1);
    }

    // Quantize 24 bit RGB image to 8 bit palette
    public static RenderedImage rgb24to8(RenderedImage src,
					 boolean bNoIndexMap,
					 int periodicity) {
	// Create the lookup table
	Object [] oa = null;
	// oa is a one-element out-parameter. Passing null makes computeRGBLUTMedian skip building the
	// index map.
	if (!bNoIndexMap) {
	    // We want to store the index map
	    oa = new Object[1];
	}
	byte lutMed[][] = computeRGBLUTMedian(src, periodicity, 256, oa);
	byte [][][] indexMap = null;
	if (!bNoIndexMap)
	    indexMap = (byte [][][])oa[0];
	// The palette is always numColors long, including unfilled black entries.
	IndexColorModel icm = new IndexColorModel(8, lutMed[0].length,
					lutMed[0], lutMed[1], lutMed[2]);
	BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(),
				    BufferedImage.TYPE_BYTE_INDEXED, icm);
	// Quantize the image
	quantize24Bits(src, dest, lutMed, indexMap);
	RenderedImage rd = new RIPropertyAdapter(dest);
	
	// Add all properties associated to src
	String []propertyNames = src.getPropertyNames();
	// RenderedImage.getPropertyNames returns null when the source has no properties.
	if (null != propertyNames) {
	    for (int i = 0; i < propertyNames.length; i++)
		((RIPropertyAdapter)rd).
		    setProperty(propertyNames[i], src.getProperty(propertyNames[i]));
	}
	return rd;
    }

    // Quantize 24 bit RGB image to 4 bit palette
    public static RenderedImage rgb24to4(RenderedImage src) {
	return rgb24to4(src, false, 1);
    }

    // Quantize 24 bit RGB image to 4 bit palette
    public static RenderedImage rgb24to4(RenderedImage src, int periodicity) {
	return rgb24to4(src, false, periodicity);
    }

    // Quantize 24 bit RGB image to 4 bit palette
    public static RenderedImage rgb24to4(RenderedImage src,
					 boolean bNoIndexMap) {
	return rgb24to4(src, bNoIndexMap, 1);
    }

    public static RenderedImage rgb24to4(RenderedImage src,
					 boolean bNoIndexMap,
					 int periodicity) {
	// Create the palette
	Object [] oa = null;
	if (!bNoIndexMap) {
	    // We want to store the index map
	    oa = new Object[1];
	}
	// This is the same flow as rgb24to8, with a 16-entry palette, so index-map values stay within
	// 0..15.
	byte lutMed[][] = computeRGBLUTMedian(src, periodicity, 16, oa);
	byte [][][] indexMap = null;
	if (!bNoIndexMap)
	    indexMap = (byte [][][])oa[0];
	IndexColorModel icm = new IndexColorModel(4, lutMed[0].length,
					lutMed[0], lutMed[1], lutMed[2]);
	BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(),
				    BufferedImage.TYPE_BYTE_INDEXED, icm);

	// Quantize the image
	quantize24Bits(src, dest, lutMed, indexMap);
	RenderedImage rd = new RIPropertyAdapter(dest);
	
	// Add all properties associated to src
	String []propertyNames = src.getPropertyNames();
	if (null != propertyNames) {
	    for (int i = 0; i < propertyNames.length; i++)
		((RIPropertyAdapter)rd).
		    setProperty(propertyNames[i], src.getProperty(propertyNames[i]));
	}
	return rd;
    }


    /**
     * An axis-aligned box of RGB histogram bins with inclusive bounds. population is the number of
     * sampled pixels in the box, and generation is the number of splits that led to it.
     */
    static class Cube {
	int rmin, rmax;
	int gmin, gmax;
	int bmin, bmax;
	int generation = 0;
	int population = 0;

	Cube(int rmin, int gmin, int bmin,
	     int rmax, int gmax, int bmax,
	     int histogram[][][]) {
	    
	    this.rmin = rmin;
	    this.rmax = rmax;
	    this.gmin = gmin;
	    this.gmax = gmax;
	    this.bmin = bmin;
	    this.bmax = bmax;
	    
	    // The bounds passed in are only an outer limit. shrink tightens them to the occupied bins
	    // and sets population.
	    shrink(histogram);
	}
	

	// Compute the color of the cube as the weighted average of all of the 
	// colors in the cube's histogram.  Cube boundary locations are taken
	// into account.
	int floatcolor(int histogram[][][]) {
	    int i,j,k;
	    int scale = 256/histogram.length;
	    float redTot = (float)0.0;		// Total of red, green and blue
	    float greenTot = (float)0.0;	// values in the cube, where the 
	    float blueTot = (float)0.0;	        // total values are weighted by 
	    float totalCount = (float)0.0;	// the number of pixels each color 
	    int r,g,b;				// contains.

	    // Loop through the cube and weigh the red, green and blue values
	    // for each color (that has a non-zero value for pixels) by the number 
	    // of pixels.  In other words, (redTot += red value * number of pixels) for
	    // every color component in the cube.  
	    for (i=rmin; i<=rmax; i++) {
		for (j=gmin; j<=gmax; j++) {
		    for (k=bmin; k<=bmax; k++) {
			if (histogram[i][j][k] != 0) {
			    redTot += (float)(scale*i)*histogram[i][j][k];
			    greenTot += (float)(scale*j)*histogram[i][j][k];
			    blueTot += (float)(scale*k)*histogram[i][j][k];
			    totalCount += (float)histogram[i][j][k];
			}
		    }
		}
	    }

	    // Calculate the average red, green and blue values.  This value is used as
	    // the color for the given cube. 
	    r = (int)(redTot/totalCount);
	    g = (int)(greenTot/totalCount);
	    b = (int)(blueTot/totalCount);

	    // Map the top-most gray to pure white
	    if (r == 248 && g == 248 && b == 248) {
		r = 255;
		g = 255;
		b = 255;
	    }

	    // Return the average color
	    return (r<<16) | (g<<8) | (b);
	}

	// Compute the color of the cube which is equal to the 
	// average of all of the colors in the cube's histogram.
	int color(int histogram[][][]) {
	    int i,j,k;
	    // With 32 bins, scale is 8, so bin index i stands for colour value i*8.
	    int scale = 256/histogram.length;
	    long redTot = 0;		// Total of red, green and blue
	    long greenTot = 0;		// values in the cube, where the 
	    long blueTot = 0;		// total values are weighted by 
	    long totalCount = 0;	// the number of pixels each color 
	    int r,g,b;					// contains.

	    // Loop through the cube and weigh the red, green and blue values
	    // for each color (that has a non-zero value for pixels) by the number 
	    // of pixels.  In other words, (redTot += red value * number of pixels) for
	    // every color component in the cube.  
	    for (i=rmin; i<=rmax; i++) {
		for (j=gmin; j<=gmax; j++) {
		    for (k=bmin; k<=bmax; k++) {
			if (histogram[i][j][k] != 0) {
 			    redTot += i*histogram[i][j][k];
			    greenTot += j*histogram[i][j][k];
			    blueTot += k*histogram[i][j][k];
			    totalCount += histogram[i][j][k];
			}
		    }
		}
	    }

	    // Calculate the average red, green and blue values.  This value is used as
	    // the color for the given cube. 
	    r = (int)(((scale)*redTot)/totalCount);
	    g = (int)(((scale)*greenTot)/totalCount);
	    b = (int)(((scale)*blueTot)/totalCount);

	    // With a discrete color model, the scaling never reaches
	    // full intensity.  Quantize the top-most values...
	    int maxColVal = (histogram.length - 1) * scale;
	    // totalCount must be non-zero; with long operands a zero count throws ArithmeticException.
	    // Only the top bin reaches maxColVal: for example, bin 31 gives 31*8 = 248, which is
	    // raised to 255.
	    if (r == maxColVal) r = 255;
	    if (g == maxColVal) g = 255;
	    if (b == maxColVal) b = 255;

	    // Return the average color
	    return (r<<16) | (g<<8) | (b);

	}

	// Find bounding box for this cube and update population.  This method is 
	// called to assure that bounding box has not been unnecessarily enlarged 
	// and to find the population of the cube.
	void shrink(int histogram[][][]) {
	    // If no occupied cell is found, the box stays inverted (min > max) and population is
	    // unchanged. Loops over such a box do nothing.
	    int i,j,k;
	    
	    // Start from an inverted box and widen it around every
	    // occupied cell found inside the current bounds.
	    int newRmin = rmax, newRmax = rmin;
	    int newGmin = gmax, newGmax = gmin;
	    int newBmin = bmax, newBmax = bmin;
	    
	    // Loop through the cube, searching from (rmin,gmin,bmin)...(rmax,gmax,bmax).
	    for (i=this.rmin; i<=this.rmax; i++) {
		for (j=this.gmin; j<=this.gmax; j++) {
		    for (k=this.bmin; k<=this.bmax; k++) {
			// Check every node.  If the node has a non-zero value,
			// check its boundaries and set the mins and maxes to
			// be the current index for that coordinate if it is
			// a smaller or larger index.
			if (histogram[i][j][k] != 0) {
			    if (i<newRmin) newRmin = i;
			    if (j<newGmin) newGmin = j;
			    if (k<newBmin) newBmin = k;
			    if (i>newRmax) newRmax = i;
			    if (j>newGmax) newGmax = j;
			    if (k>newBmax) newBmax = k;
			    population += histogram[i][j][k];
			}
		    }
		}
	    }
	    
	    // The new bounds lie inside the old ones and each edge sits on an occupied bin. Later
	    // median splits depend on this to give two non-empty halves.
	    rmin = newRmin; rmax = newRmax;
	    gmin = newGmin; gmax = newGmax;
	    bmin = newBmin; bmax = newBmax;
	}

	/**
	 * A single bin cannot be divided. An empty cube, whose box is inverted after shrink, is
	 * refused by the population test.
	 */
	boolean canSplit() {
	    if ((rmax - rmin == 0) && 
		(gmax - gmin == 0) &&
		(bmax - bmin == 0)) return false;
	    if(population < 2)
		return false;

	    return true;
	}

	/**
	 * Returns 1 for red, 2 for green, 3 for blue, or 0 if the cube cannot be split. On ties, green
	 * wins over red, and red wins over blue.
	 */
	int findSplit() {
	    int r = rmax - rmin;
	    int g = gmax - gmin;
	    int b = bmax - bmin;
	    
	    // If we cannot cut the cube up further, then return 0.
	    if(!canSplit()) {
		return 0;
	    }
	    
	    // Return the largest dimension (red, green, blue)
	    if(g >= r && g >= b) {
		return 2;
	    }
	    else if(r >= b) {
		return 1;
	    }
	    else {
		return 3;
	    }
	}

	// This function splits a cube in the red dimension producing
	// two new cubes.  All member values are updated to reflect
	// the container cube.
 	Cube splitRed(int histogram[][][]) {
	    int i, j, k;
	    int splitIndex = 0;
	    int pixelCount;
	    
	    // A gap of one plane leaves only one cut, which puts rmax into the new cube.
	    if (rmax-rmin == 1) splitIndex = rmax;   // Only one possible split
	    else {
		pixelCount = 0;
			
		// Loop through the matrix also keeping a cumulative sum of 
		// the number of pixels.  When we find that it is greater 
		// than half of the population, we've found the optimal 
		// split location given a one dimensional arrangment.  The
		// value next to it would therefore be the split location.
		
		for(i=rmin; i<rmax && (pixelCount<population/2); i++)
		    for (j=gmin; j<=gmax && (pixelCount<population/2); j++)
			for (k=bmin; k<=bmax && (pixelCount<population/2); k++)
			    pixelCount += histogram[i][j][k];
			    
		// i is one past the last red plane touched, so the plane that crossed half the population
		// goes to the lower cube. For example, plane counts 3, 4, 3 with population 10 give
		// population/2 = 5. The sum reaches 7 in plane 1, so splitIndex is 2, and the halves hold
		// 7 and 3 pixels. Stopping at i < rmax keeps splitIndex at most rmax. Both halves are
		// non-empty, because shrink left occupied planes at rmin and at rmax.
		splitIndex = i;
	    }
	    

	    // Never split at the first index.
	    if(splitIndex == rmin)
		splitIndex++;

	    // Create the new cube which has the red coordinates
	    // reaching (splitIndex, bounding value).  The other coordinates
	    // will be mins and maxes of the old cube.  Update everything in
	    // the old cube to reflect that the red max is now splitIndex-1.
	    Cube ret = new Cube(splitIndex, gmin, bmin, rmax, gmax, bmax, histogram);
	    // Both halves get the parent's generation plus one. Because the caller always splits the
	    // lowest splittable generation, splitting proceeds level by level.
	    ret.generation = this.generation+1;
	    generation++;
	    // shrink adds into population with +=, so the count must be reset before the narrowed box
	    // is rescanned.
	    this.population = 0;
	    this.rmax = splitIndex-1;
	    this.shrink(histogram);

	    // Return the new Cube object
	    return ret;
	}
	      
	// This function splits a cube in the green dimension producing
	// two new cubes.  All member values are updated to reflect
	// the container cube. 
	Cube splitGreen(int histogram[][][]) {
	    int i, j, k;
	    int splitIndex = 0;
	    int pixelCount;
	    
	    if(gmax-gmin == 1) splitIndex = gmax;   // Only one possible split
	    else {
		pixelCount = 0;
		
		// Loop sum the number of pixels and find the good enough
		// partition provided by a split in the green dimension. 
		// An good enough partition is a partition that has the 
		// closest number of pixels to half the population.

		for(j=gmin; j<gmax && (pixelCount<population/2); j++)
		    for (i=rmin; i<=rmax && (pixelCount<population/2); i++)
			for(k=bmin; k<=bmax && (pixelCount<population/2); k++)
			    pixelCount += histogram[i][j][k];
			    
		splitIndex = j;
	    }
	    
	    // Never split at the first index.
	    if(splitIndex == gmin)
		splitIndex++;

	    // Create a new cube with the green coordinates reaching 
	    // from splitIndex to gmax.  The old cube's gmax
	    // becomes splitIndex-1.  Return the new cube.
	    Cube ret = new Cube(rmin, splitIndex, bmin, rmax, gmax, bmax, histogram);
	    ret.generation = this.generation+1;
	    generation++;
	    this.population = 0;
	    this.gmax = splitIndex-1;
	    this.shrink(histogram);

	    // Return the new Cube object
	    return ret;
	}

	// This function splits a cube in the blue dimension producing
	// two new cubes.  All member values are updated to reflect
	// the container cube.
 	Cube splitBlue(int histogram[][][]) {
	    int i, j, k;
	    int splitIndex = 0;
	    int pixelCount;
	    
	    if(bmax-bmin == 1) splitIndex = bmax;   // Only one possible split
	    else {

		pixelCount = 0;
		
		// Loop sum the number of pixels and find the good enough
		// partition provided by a split in the blue dimension. 
		// An good enough partition is a partition that has the 
		// closest number of pixels to half the population.
		for (k=bmin; k<bmax && (pixelCount<population/2); k++)
		    for (i=rmin; i<=rmax && (pixelCount<population/2); i++)
			for(j=gmin; j<=gmax && (pixelCount<population/2); j++)
			    pixelCount += histogram[i][j][k];
			    
		splitIndex = k;
	    }

	    // Never split at the first index.
	    if(splitIndex == bmin)
		splitIndex++;

	    // Create a new cube with the blue coordinates reaching 
	    // from splitIndex to bmax.  The old cube's bmax
	    // becomes splitIndex-1.  Return the new cube.
	    Cube ret = new Cube(rmin, gmin, splitIndex, rmax, gmax, bmax, histogram);
	    ret.generation = this.generation+1;
	    generation++;
	    this.population = 0;
	    this.bmax = splitIndex-1;
	    this.shrink(histogram);

	    // Return the new Cube object
	    return ret;
	}
	
	public String toString() {
	    return "(" + this.rmin + ", " + this.gmin + ", " + this.bmin +
		") (" + this.rmax + ", " + this.gmax + ", " + this.bmax + 
		"); gen = " + this.generation +
		"; pop = " + this.population;
	}

    }

    // Generates a palette of numColors colors
    // that is the result of the Median Cut algorithm on an RGB histogram.
    // We also return an array where each color is connected to one position
    // in the initial rgb histogram (if oa is not null).
    private static byte[][] computeRGBLUTMedian(RenderedImage src,
						int periodicity,
						int numColors,
						Object [] oa) {
	
	// This gives 32 bins per channel, with samples shifted right by 3.
	int[][][] histogram = new int [1<<RGB_HIST_DEPTH]
	                                   [1<<RGB_HIST_DEPTH]
	                                        [1<<RGB_HIST_DEPTH];

	// Create a Color Histogram from the image.
	fillRGBHistogram(src, histogram, periodicity);
	
	// The palette can never exceed numColors, so the cube array is sized to match.
	Cube[] cubes = new Cube[numColors];

	// Initialize the cube with values 0,0,0 - 31,31,31.
	cubes[0] = new Cube(0, 0, 0,
	                    (1<<RGB_HIST_DEPTH)-1, 
			    (1<<RGB_HIST_DEPTH)-1, 
			    (1<<RGB_HIST_DEPTH)-1, histogram);

	int numFilled = 1;

	while(numFilled < numColors) {
	    int index = -1;
	    int generation = Integer.MAX_VALUE;

	    // Look through the current list of cubes to find the 
	    // cube that has the smallest generation and can be
	    // split.
	    for(int i=0; i<numFilled; i++) {
		// The strict < means that among equal generations the lowest array index wins.
		if((cubes[i].generation < generation) && cubes[i].canSplit()) {
		    index = i;
		    generation = cubes[index].generation;
		}
	    }
	    
	    // If there are no more possible cubes, break.
	    if(index < 0)
		break;

	    // Split the cube in half about the largest dimension.  Split
	    // about the median.
	    int splitDim = cubes[index].findSplit();
	    // Only cubes for which canSplit is true are chosen, so a 0 here means the cube's state is
	    // inconsistent.
	    if (splitDim == 0)
		throw new RuntimeException("Cube split inconsistency");
	    switch(splitDim) {
	    case 1:
		cubes[numFilled++] = cubes[index].splitRed(histogram);
		break;

	    case 2:
		cubes[numFilled++] = cubes[index].splitGreen(histogram);
		break;

	    case 3:
		cubes[numFilled++] = cubes[index].splitBlue(histogram);
		break;
	    }
	}

	// Put these colors into the colormap.
	byte[][] lut = new byte[3][numColors];
	// Entries from numFilled to numColors-1 stay 0 when the cubes run out of splittable boxes
	// first. Such entries still take part in the nearest-colour search.
	for (int i=0; i<numFilled; i++) {
	    int color = cubes[i].color(histogram);
	    lut[0][i] = (byte)((color>>16) & 0xFF); // Red
	    lut[1][i] = (byte)((color>>8) & 0xFF);  // Green
	    lut[2][i] = (byte)(color & 0xFF);       // Blue
	}

	if (oa != null) {
	    // User requested index map generation
	    byte[][][] indexMap =
		new byte[1<<RGB_HIST_DEPTH][1<<RGB_HIST_DEPTH][1<<RGB_HIST_DEPTH];
	    // Bins in no cube (colours that were not sampled) take the
	    // nearest palette colour
	    int scale = 256/indexMap.length;
	    // Bins outside every cube box keep this nearest-colour index. The bin's low edge (bin*8)
	    // is used as its colour.
	    for (int R = 0; R < indexMap.length; R++)
		for (int G = 0; G < indexMap.length; G++)
		    for (int B = 0; B < indexMap.length; B++)
			indexMap[R][G][B] = (byte)findNearestRGBIndex(R*scale,
					    G*scale, B*scale, lut);
	    // This pass must come after the nearest-colour pass. It overwrites every bin inside a
	    // cube's inclusive box with that cube's index, including empty bins inside the box. Cube
	    // boxes are disjoint, and every sampled bin lies in exactly one of them.
	    for (int i = 0; i < numFilled; i++) {
		for (int R = cubes[i].rmin; R <= cubes[i].rmax; R++)
		    for (int G = cubes[i].gmin; G <= cubes[i].gmax; G++)
			for (int B = cubes[i].bmin; B <= cubes[i].bmax; B++)
			    indexMap[R][G][B] = (byte)i;
	    }
	    oa[0] = indexMap;
	}

	return lut;
    }

    // Build a color histogram from an image.  Input image is a 24-bit
    // three band (RGB) image.
    private static void fillRGBHistogram(RenderedImage src, 
					 int[][][] histogram,
					 int periodicity) {
	int i, j;
	
	// Get all useful information about the source image
	int minX   = src.getMinX();
	int minY   = src.getMinY();
	int w      = src.getWidth();
	int h      = src.getHeight();	

	// Make sure the source image has at least 24 bits of depth.
	SampleModel sm = src.getSampleModel();
	int srcBands = sm.getNumBands();
	if (srcBands < 3) {
	    throw new RuntimeException("Insufficient bit depth in " +
				       "fillRGBHistogram input image");
	}

	// This holds a complete line of image data
	int[] lineBuffer = new int[w * srcBands];
	
	// The more the histogram depth is small, the more the colors in one
	// histogram bin are close one to another.
	int histDepth = 8 - numColorsToBits(histogram.length);
	
	// Loop through the image and populate the color cube with possible
	// colors.
	int stepY = periodicity;
	// Moving by srcBands*periodicity samples every periodicity-th pixel in a row, and stepY does
	// the same for rows. periodicity must be at least 1, since 0 would never advance the loops.
	int stepX = srcBands * periodicity;
	for (j = minY; j < (minY + h); j += stepY) {

	    // Load a line of pixel data
	    src.getData(new Rectangle(minX, j, w, 1)).
		getPixels(minX, j, w, 1, lineBuffer);
	    
	    // histDepth is 8-5 = 3 for the 32-bin histogram, so an 8-bit sample of 200 lands in bin
	    // 25. Samples are assumed to lie in 0..255.
	    for (i = 0; i < w * srcBands; i += stepX) {

		// Get the red, green and blue components of the current pixel.
			
		int red = lineBuffer[i];
		int green = lineBuffer[i + 1];
		int blue = lineBuffer[i + 2];
			
		// Just increment this number because at this point we are only
		// trying to gather the different colors present within the image.
		// The actual population will be found in shrink when values from
		// the histogram is copied into the corresponding Cube object.
		histogram[red >> histDepth][green >> histDepth][blue >> histDepth]++;
	    }
	}
    }


    // The RGB-LUT already exists; quantize the image using it
    private static void quantize24Bits(RenderedImage src,
				       BufferedImage dest,
				       byte lutMed[][],
				       byte[][][] indexMap) {
	int i, j, i1, j1;
	
	// Get all useful information about the source image
	int minX   = src.getMinX();
	int minY   = src.getMinY();
	int w      = src.getWidth();
	int h      = src.getHeight();	

	// histDepth matters only for the index map, where it is 8-5 = 3. The nearest-colour path reads
	// full 8-bit samples.
	int histDepth = 0;
	if (indexMap != null) {
	    histDepth = 8 - numColorsToBits(indexMap.length);
	}
	
	// Make sure the source image has at least 24 bits of depth.
	SampleModel sm = src.getSampleModel();
	int srcBands = sm.getNumBands();
	if (srcBands < 3) {
	    throw new RuntimeException("Insufficient bit depth in " +
				       "quantize24Bits input image");
	}

	// Use a hashtable to store values that have already been looked up,
	// rather than looking them up every time.  It maps a 24-bit color
	// to its palette index.
	Hashtable hashtable = new Hashtable();

	// This holds a complete line of image data
	int[] lineBuffer = new int[w * srcBands];

	// This writeable raster will hold the result
	WritableRaster wrRst = dest.getRaster();

	// The destination starts at (0,0) while the source starts at (minX,minY), so i1 and j1 track
	// separate coordinates.
	for (j = minY, j1 = 0; j < (minY + h); j++, j1++) {

	    src.getData(new Rectangle(minX, j, w, 1)).
		getPixels(minX, j, w, 1, lineBuffer);
		
	    // Loop through the image and compare each pixel against the color cube.
	    i1 = 0;
	    // With the map, a pixel takes its bin's cube index, which is not always its nearest
	    // palette colour. Without it, each distinct 24-bit colour is searched once and then
	    // cached.
	    if (indexMap != null) {
		// Index map exists
		for (i = 0; i < srcBands * w; i += srcBands) {
		    // Indices 128..255 are stored as negative bytes, and the int cast sign-extends them.
		    // For example, index 200 reads back as -56.
		    int pixIdx = (int)indexMap[lineBuffer[i] >> histDepth]
			[lineBuffer[i + 1] >> histDepth]
			[lineBuffer[i + 2] >> histDepth];
		    // A byte raster keeps only the low 8 bits of the sample, so a negative index is
		    // written back as 0..255.
		    wrRst.setSample(i1++, j1, 0, pixIdx);
		}
	    } else {
		// Index map does not exist
		for (i = 0; i < srcBands * w; i += srcBands) {
		    int idx = findNearestRGBIndex(lineBuffer[i],
						  lineBuffer[i+1],
						  lineBuffer[i+2],
						  lutMed,
						  hashtable);
		    wrRst.setSample(i1++, j1, 0, idx);
		}
	    }
	}
    }
	
    // Find the closest palette entry and return its index.  Use the
    // hashtable for performance.
    private static int findNearestRGBIndex(int red,
					   int green,
					   int blue,
					   byte lutMed[][],
					   Hashtable hashtable) {

	// The starting minDist of 196608 is larger than the greatest possible distance, 3*255*255 =
	// 195075, so the first entry is always taken. Ties keep the lower index.
	int index = 0;
	Object value = null;

	// Create the key out of the desired pixel values
	Integer key = new Integer((red<<16) | (green<<8) | blue);

	// Look in the hashtable to see if there has been a match for 
	// these particular pixel values already.  If so, return.
	Integer fromHashTable = (Integer)hashtable.get(key);
	if (fromHashTable != null) {
	    return fromHashTable.intValue();
	}

	// Here we know that the value was not in the hashtable.
	int minDist = 256*256*3;
	
	// Loop through the cube array and find the distance
	// between the array's color component and the desired color.
	for(int i=0; i<lutMed[0].length; i++) {
	    int distance = (red-(lutMed[0][i]&0xFF)) * 
		(red-(lutMed[0][i]&0xFF)) +
		(green-(lutMed[1][i]&0xFF)) *
		(green-(lutMed[1][i]&0xFF)) +
		(blue-(lutMed[2][i]&0xFF)) *
		(blue-(lutMed[2][i]&0xFF));

	    // If the distance is 0, exact match found so break.
	    if(distance == 0) {
		index = i;
		break;
	    }
	    else if(distance < minDist) {
		// Set the distance as the minimum distance so far 
		// and set the index to the current cube.
		minDist = distance;
		index = i;
	    }
	}

	// Remember the closest index for this color.
	hashtable.put(key, new Integer(index));

	// Return.
	return index;
    }

    // Find the closest cube and return the index.
    private static int findNearestRGBIndex(int red,
					   int green,
					   int blue,
					   byte lutMed[][]) {
	int index = 0;
	// The same search as above, without the cache. The index map uses it once per histogram bin.
	int minDist = 256*256*3;
	
	// Loop through the cube array and find the distance
	// between the array's color component and the desired color.
	for(int i=0; i<lutMed[0].length; i++) {
	    int distance = (red-(lutMed[0][i]&0xFF)) * 
		(red-(lutMed[0][i]&0xFF)) +
		(green-(lutMed[1][i]&0xFF)) *
		(green-(lutMed[1][i]&0xFF)) +
		(blue-(lutMed[2][i]&0xFF)) *
		(blue-(lutMed[2][i]&0xFF));

	    // If the distance is 0, exact match found so break.
	    if(distance == 0) {
		index = i;
		break;
	    }
	    else if(distance < minDist) {
		// Set the distance as the minimum distance so far 
		// and set the index to the current cube.
		minDist = distance;
		index = i;
	    }
	}

	// Return.
	return index;
    }


    // Returns the number of bits necessary to store the given number
    // of colors
    private static int numColorsToBits(int numColors) {
	// Returns ceil(log2(numColors)): 32 gives 5, 16 gives 4, 256 gives 8, and 33 gives 6. Both 1
	// and 0 give 0.
	int numBits = 0;
	numColors--;
	while (numColors > 0) {
	    numColors >>>= 1;
	    numBits++;
	}
	return numBits;
    }

    // End of RGB code
    ////////////////////////////////////////////////////////////////////////

    // Quantize 32 bit ARGB image to 8 bit palette
    public static RenderedImage rgb32to8(RenderedImage src) {
	return rgb32to8(src, 1);
    }

    // Quantize 32 bit ARGB image to 8 bit palette
    public static RenderedImage rgb32to8(RenderedImage src, int periodicity) {
	// Create the lookup table
	byte lutMed[][] = computeARGBLUTMedian(src, periodicity, 256);
	IndexColorModel icm = new IndexColorModel(8, lutMed[0].length,
					lutMed[0], lutMed[1], lutMed[2], lutMed[3]);
	BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(),
				    BufferedImage.TYPE_BYTE_INDEXED, icm);
	// Quantize the image
	quantize32Bits(src, dest, lutMed);
	RenderedImage rd = new RIPropertyAdapter(dest);
	
	// Add all properties associated to src
	String []propertyNames = src.getPropertyNames();
	if (null != propertyNames) {
	    for (int i = 0; i < propertyNames.length; i++)
		((RIPropertyAdapter)rd).
		    setProperty(propertyNames[i], src.getProperty(propertyNames[i]));
	}
	return rd;
    }

    /**
     * The same as Cube, with an alpha axis first. The histogram is indexed
     * [alpha][red][green][blue].
     */
    static class Hypercube {
	int amin, amax;
	int rmin, rmax;
	int gmin, gmax;
	int bmin, bmax;
	int generation = 0;
	int population = 0;

	Hypercube(int amin, int rmin, int gmin, int bmin,
		  int amax, int rmax, int gmax, int bmax,
		  int histogram[][][][]) {
	    
	    this.amin = amin;
	    this.amax = amax;
	    this.rmin = rmin;
	    this.rmax = rmax;
	    this.gmin = gmin;
	    this.gmax = gmax;
	    this.bmin = bmin;
	    this.bmax = bmax;
	    
	    shrink(histogram);
	}
	
	// Compute the color of the cube which is equal to the 
	// average of all of the colors in the cube's histogram.
	int color(int histogram[][][][]) {
	    int i,j,k,l;
	    // With 16 bins per axis, scale is 16, so bin 15 gives 240. Red, green and blue at 240 are
	    // raised to 255, but alpha is not.
	    int scale = 256/histogram.length;
	    long alphaTot = 0;
	    long redTot = 0;		// Total of red, green and blue
	    long greenTot = 0;		// values in the cube, where the 
	    long blueTot = 0;		// total values are weighted by 
	    long totalCount = 0;	// the number of pixels each color 
	    int a,r,g,b;					// contains.

	    // Loop through the cube and weigh the red, green and blue values
	    // for each color (that has a non-zero value for pixels) by the number 
	    // of pixels.  In other words, (redTot += red value * number of pixels) for
	    // every color component in the cube.  
	    for (i=amin; i<=amax; i++) {
		for (j=rmin; j<=rmax; j++) {
		    for (k=gmin; k<=gmax; k++) {
			for (l=bmin; l<=bmax; l++) {
			    if (histogram[i][j][k][l] != 0) {
				alphaTot += i*histogram[i][j][k][l];
				redTot += j*histogram[i][j][k][l];
				greenTot += k*histogram[i][j][k][l];
				blueTot += l*histogram[i][j][k][l];
				totalCount += histogram[i][j][k][l];
			    }
			}
		    }
		}
	    }

	    // Calculate the average red, green and blue values.  This value is used as
	    // the color for the given cube. 
	    a = (int)(((scale)*alphaTot)/totalCount);
	    r = (int)(((scale)*redTot)/totalCount);
	    g = (int)(((scale)*greenTot)/totalCount);
	    b = (int)(((scale)*blueTot)/totalCount);

	    // With a discrete color model, the scaling never reaches
	    // full intensity.  Quantize the top-most values...
	    int maxColVal = (histogram.length - 1) * scale;
	    if (r == maxColVal) r = 255;
	    if (g == maxColVal) g = 255;
	    if (b == maxColVal) b = 255;

	    // Return the average color
	    return (a<<24) | (r<<16) | (g<<8) | (b);
	}

	// Find bounding box for this cube and update population.  This method is 
	// called to assure that bounding box has not been unnecessarily enlarged 
	// and to find the population of the cube.
	void shrink(int histogram[][][][]) {
	    int i,j,k,l;
	    
	    // Start from an inverted box and widen it around every
	    // occupied cell found inside the current bounds.
	    int newAmin = amax, newAmax = amin;
	    int newRmin = rmax, newRmax = rmin;
	    int newGmin = gmax, newGmax = gmin;
	    int newBmin = bmax, newBmax = bmin;
	    
	    // Loop through the cube, searching from (amin,rmin,gmin,bmin)...(amax,rmax,gmax,bmax).
	    for (i=this.amin; i<=this.amax; i++) {
		for (j=this.rmin; j<=this.rmax; j++) {
		    for (k=this.gmin; k<=this.gmax; k++) {
			for (l=this.bmin; l<=this.bmax; l++) {
			    // Check every node.  If the node has a non-zero value,
			    // check its boundaries and set the mins and maxes to
			    // be the current index for that coordinate if it is
			    // a smaller or larger index.
			    if (histogram[i][j][k][l] != 0) {
				if (i<newAmin) newAmin = i;
				if (j<newRmin) newRmin = j;
				if (k<newGmin) newGmin = k;
				if (l<newBmin) newBmin = l;
				if (i>newAmax) newAmax = i;
				if (j>newRmax) newRmax = j;
				if (k>newGmax) newGmax = k;
				if (l>newBmax) newBmax = l;
				population += histogram[i][j][k][l];
			    }
			}
		    }
		}
	    }
	    
	    amin = newAmin; amax = newAmax;
	    rmin = newRmin; rmax = newRmax;
	    gmin = newGmin; gmax = newGmax;
	    bmin = newBmin; bmax = newBmax;
	}

	boolean canSplit() {
	    if ((amax - amin == 0) &&
		(rmax - rmin == 0) && 
		(gmax - gmin == 0) &&
		(bmax - bmin == 0)) return false;
	    if(population < 2)
		return false;

	    return true;
	}

	/**
	 * Returns 4 for alpha, then 1, 2 or 3 as in Cube. On ties, alpha wins first, then green, then
	 * red.
	 */
	int findSplit() {
	    int a = amax - amin;
	    int r = rmax - rmin;
	    int g = gmax - gmin;
	    int b = bmax - bmin;
	    
	    // If we cannot cut the cube up further, then return 0.
	    if(!canSplit()) {
		return 0;
	    }
	    
	    // Return the largest dimension (alpha, green, red, blue)
	    if(a >= r && a >= g && a >= b) {
		return 4;
	    }
	    else if(g >= r && g >= b) {
		return 2;
	    }
	    else if(r >= b) {
		return 1;
	    }
	    else {
		return 3;
	    }
	}

	// This function splits a cube in the alpha dimension producing
	// two new cubes.  All member values are updated to reflect
	// the container cube.
 	Hypercube splitAlpha(int histogram[][][][]) {
	    int i, j, k, l;
	    int splitIndex = 0;
	    int pixelCount;
	    
	    if (amax-amin == 1) splitIndex = amax;   // Only one possible split
	    else {
		pixelCount = 0;
			
		// Loop through the matrix also keeping a cumulative sum of 
		// the number of pixels.  When we find that it is greater 
		// than half of the population, we've found the optimal 
		// split location given a one dimensional arrangment.  The
		// value next to it would therefore be the split location.
		
		for(i=amin; i<amax && (pixelCount<population/2); i++)
		    for (j=rmin; j<=rmax && (pixelCount<population/2); j++)
			for (k=gmin; k<=gmax && (pixelCount<population/2); k++)
			    for (l=bmin; l<=bmax && (pixelCount<population/2); l++)
				pixelCount += histogram[i][j][k][l];
			    
		splitIndex = i;
	    }
	    

	    // Never split at the first index.
	    if(splitIndex == amin)
		splitIndex++;

	    // Create the new cube which has the alpha coordinates
	    // reaching (splitIndex, bounding value).  The other coordinates
	    // will be mins and maxes of the old cube.  Update everything in
	    // the old cube to reflect that the alpha max is now splitIndex-1.
	    Hypercube ret = new Hypercube(splitIndex, rmin, gmin, bmin,
					  amax, rmax, gmax, bmax, histogram);
	    ret.generation = this.generation+1;
	    generation++;
	    this.population = 0;
	    this.amax = splitIndex-1;
	    this.shrink(histogram);

	    // Return the new Cube object
	    return ret;
	}

	// This function splits a cube in the red dimension producing
	// two new cubes.  All member values are updated to reflect
	// the container cube.
 	Hypercube splitRed(int histogram[][][][]) {
	    int i, j, k, l;
	    int splitIndex = 0;
	    int pixelCount;
	    
	    if (rmax-rmin == 1) splitIndex = rmax;   // Only one possible split
	    else {
		// The loop variables change roles here: j runs over alpha and i over red. The subscript
		// order stays [alpha][red][green][blue].
		pixelCount = 0;
			
		// Loop through the matrix also keeping a cumulative sum of 
		// the number of pixels.  When we find that it is greater 
		// than half of the population, we've found the optimal 
		// split location given a one dimensional arrangment.  The
		// value next to it would therefore be the split location.
		
		for(i=rmin; i<rmax && (pixelCount<population/2); i++)
		    for (j=amin; j<=amax && (pixelCount<population/2); j++)
			for (k=gmin; k<=gmax && (pixelCount<population/2); k++)
			    for (l=bmin; l<=bmax && (pixelCount<population/2); l++)
				pixelCount += histogram[j][i][k][l];
			    
		splitIndex = i;
	    }
	    

	    // Never split at the first index.
	    if(splitIndex == rmin)
		splitIndex++;

	    // Create the new cube which has the red coordinates
	    // reaching (splitIndex, bounding value).  The other coordinates
	    // will be mins and maxes of the old cube.  Update everything in
	    // the old cube to reflect that the red max is now splitIndex-1.
	    Hypercube ret = new Hypercube(amin, splitIndex, gmin, bmin,
					  amax, rmax, gmax, bmax, histogram);
	    ret.generation = this.generation+1;
	    generation++;
	    this.population = 0;
	    this.rmax = splitIndex-1;
	    this.shrink(histogram);

	    // Return the new Cube object
	    return ret;
	}
	      
	// This function splits a cube in the green dimension producing
	// two new cubes.  All member values are updated to reflect
	// the container cube. 
	Hypercube splitGreen(int histogram[][][][]) {
	    int i, j, k, l;
	    int splitIndex = 0;
	    int pixelCount;
	    
	    if(gmax-gmin == 1) splitIndex = gmax;   // Only one possible split
	    else {
		// Here i is alpha, k is red and j is green. The subscript stays [alpha][red][green][blue].
		pixelCount = 0;
		
		// Loop sum the number of pixels and find the good enough
		// partition provided by a split in the green dimension. 
		// An good enough partition is a partition that has the 
		// closest number of pixels to half the population.

		for(j=gmin; j<gmax && (pixelCount<population/2); j++)
		    for (i=amin; i<=amax && (pixelCount<population/2); i++)
			for (k=rmin; k<=rmax && (pixelCount<population/2); k++)
			    for(l=bmin; l<=bmax && (pixelCount<population/2); l++)
				pixelCount += histogram[i][k][j][l];
			    
		splitIndex = j;
	    }
	    
	    // Never split at the first index.
	    if(splitIndex == gmin)
		splitIndex++;

	    // Create a new cube with the green coordinates reaching 
	    // from splitIndex to gmax.  The old cube's gmax
	    // becomes splitIndex-1.  Return the new cube.
	    Hypercube ret = new Hypercube(amin, rmin, splitIndex, bmin,
					  amax, rmax, gmax, bmax, histogram);
	    ret.generation = this.generation+1;
	    generation++;
	    this.population = 0;
	    this.gmax = splitIndex-1;
	    this.shrink(histogram);

	    // Return the new Cube object
	    return ret;
	}

	// This function splits a cube in the blue dimension producing
	// two new cubes.  All member values are updated to reflect
	// the container cube.
 	Hypercube splitBlue(int histogram[][][][]) {
	    int i, j, k, l;
	    int splitIndex = 0;
	    int pixelCount;
	    
	    if(bmax-bmin == 1) splitIndex = bmax;   // Only one possible split
	    else {

		// Here k is blue and l is green. The subscript stays [alpha][red][green][blue].
		pixelCount = 0;
		
		// Loop sum the number of pixels and find the good enough
		// partition provided by a split in the blue dimension. 
		// An good enough partition is a partition that has the 
		// closest number of pixels to half the population.
		for (k=bmin; k<bmax && (pixelCount<population/2); k++)
		    for (i=amin; i<=amax && (pixelCount<population/2); i++)
			for(j=rmin; j<=rmax && (pixelCount<population/2); j++)
			    for(l=gmin; l<=gmax && (pixelCount<population/2); l++)
				pixelCount += histogram[i][j][l][k];
			    
		splitIndex = k;
	    }

	    // Never split at the first index.
	    if(splitIndex == bmin)
		splitIndex++;

	    // Create a new cube with the blue coordinates reaching 
	    // from splitIndex to bmax.  The old cube's bmax
	    // becomes splitIndex-1.  Return the new cube.
	    Hypercube ret = new Hypercube(amin, rmin, gmin, splitIndex,
					  amax, rmax, gmax, bmax, histogram);
	    ret.generation = this.generation+1;
	    generation++;
	    this.population = 0;
	    this.bmax = splitIndex-1;
	    this.shrink(histogram);

	    // Return the new Cube object
	    return ret;
	}
	
	public String toString() {
	    return "(" + this.amin + ", " + this.rmin + ", " + this.gmin +
		", " + this.bmin + ") (" +
		this.amax + ", " + this.rmax + ", " + this.gmax + ", " +
		this.bmax + "); gen = " + this.generation +
		"; pop = " + this.population;
	}

    }

    // Generates a palette of numColors colors
    // that is the result of the Median Cut algorithm on an ARGB histogram.
    // Similar to the RGB histogram, but both a regular RGB cube as well
    // as separate hypercubes for the alpha axis are used.
    private static byte[][] computeARGBLUTMedian(RenderedImage src,
						 int periodicity,
						 int numColors) {
	
	int[][][] histogram = 
	    new int [1<<RGB_HIST_DEPTH][1<<RGB_HIST_DEPTH][1<<RGB_HIST_DEPTH];
	int[][][][] alphaHistogram = 
	    new int [1<<ARGB_HIST_DEPTH][][][];
	// This gives 16 bins on each of four axes. Each alpha slice is a separate 16x16x16 block.
	for (int i = 0; i < alphaHistogram.length; i++)
	    alphaHistogram[i] = new int [1<<ARGB_HIST_DEPTH]
		                        [1<<ARGB_HIST_DEPTH]
			                    [1<<ARGB_HIST_DEPTH];

	// Create ARGB Color Histograms from the image.
	int fullyOpaquePixels = 
	    fillARGBHistograms(src, histogram, alphaHistogram, periodicity);
	// This matches the number of samples the fill loops visit. For example, a width of 10 with
	// periodicity 3 samples columns 0, 3, 6 and 9, and (10+2)/3 = 4.
	int numPixels = ((src.getWidth() + periodicity - 1) / periodicity) *
	    ((src.getHeight() + periodicity - 1) / periodicity);
	// Every sample is either opaque, in the transparent cell, or partially transparent. The
	// remainder is therefore the partially transparent count.
	int remainingPixels =
	    numPixels - fullyOpaquePixels - alphaHistogram[0][0][0][0];
	
	// The number of colors allocated to each of the two image categories
	// is roughly proportional to the number of pixels in that category
	int numAlphaHCubes =
	    (numColors * remainingPixels) / numPixels;

	// But make sure we allocate at least one color for partially
	// transparent pixels if they are present in the image
	if (numAlphaHCubes == 0 && remainingPixels != 0)
	    numAlphaHCubes = 1;

	// We have a maximum of "numColors" colors.  One of them is kept
	// for the color cube if there are fully opaque pixels, and one
	// for the special fully transparent color with value 0 if it is
	// present.  The rest of the colors can be used for the partially
	// transparent color cubes.
	int maxCubes = numColors;
	// Palette slots are shared in proportion to pixel counts. For example, 256 colours and 10000
	// samples, of which 6000 are opaque and 1000 transparent, give 256*3000/10000 = 76 hypercubes.
	// That leaves 254 slots after one is reserved for the RGB cube and one for the transparent
	// entry.
	if (fullyOpaquePixels != 0)
	    maxCubes--;
	if (alphaHistogram[0][0][0][0] != 0)
	    maxCubes--;

	// Just in case the numbers didn't totally work out, reduce the
	// number of alpha hypercubes if necessary
	if (numAlphaHCubes > maxCubes)
	    numAlphaHCubes = maxCubes;

	// Don't allow negative numbers
	if (numAlphaHCubes < 0)
	    numAlphaHCubes = 0;

	Hypercube[] hypercubes = null;
	int numFilledHyper = 0;
	if (numAlphaHCubes > 0) {
	    hypercubes = new Hypercube[numAlphaHCubes];
	    // Alpha starts at 1, so the collapsed transparent cell in alpha bin 0 never falls inside a
	    // hypercube. Each pixel therefore feeds exactly one palette entry: the transparent entry,
	    // a hypercube, or the opaque RGB cube.
	    hypercubes[0] = new Hypercube(1, 0, 0, 0,
				    (1<<ARGB_HIST_DEPTH)-1, 
				    (1<<ARGB_HIST_DEPTH)-1, 
				    (1<<ARGB_HIST_DEPTH)-1, 
				    (1<<ARGB_HIST_DEPTH)-1, alphaHistogram);
	    numFilledHyper = 1;
	    while(numFilledHyper < numAlphaHCubes) {
		int index = -1;
		int generation = Integer.MAX_VALUE;

		// Look through the current list of hypercubes to find the 
		// hypercube that has the smallest generation and can be
		// split.
		for(int i=0; i<numFilledHyper; i++) {
		    if((hypercubes[i].generation < generation) &&
		       hypercubes[i].canSplit()) {
			index = i;
			generation = hypercubes[index].generation;
		    }
		}

		// If there are no more possible hypercubes, break.
		if(index < 0)
		    break;
	    
		// Split the hypercube in half about its largest dimension.  Split
		// about the median.
		int splitDim = hypercubes[index].findSplit();
		if (splitDim == 0)
		    throw new RuntimeException("Hypercube split inconsistency");
		switch(splitDim) {
		case 1:
		    hypercubes[numFilledHyper++] =
			hypercubes[index].splitRed(alphaHistogram);
		    break;
		    
		case 2:
		    hypercubes[numFilledHyper++] =
			hypercubes[index].splitGreen(alphaHistogram);
		    break;
		    
		case 3:
		    hypercubes[numFilledHyper++] =
			hypercubes[index].splitBlue(alphaHistogram);
		    break;
		    
		case 4:
		    hypercubes[numFilledHyper++] =
			hypercubes[index].splitAlpha(alphaHistogram);
		    break;
		}
	    }
	}

	// Put these colors into the colormap.
	byte[][] lut = new byte[4][numColors];
	int numFilledColors = 0;

	// First: the fully transparent color, if present
	if (alphaHistogram[0][0][0][0] != 0) {
	    // The transparent colour is placed first, at index 0, where findNearestARGBIndex finds it
	    // for alpha-0 pixels.
	    lut[0][numFilledColors] = 0;
	    lut[1][numFilledColors] = 0;
	    lut[2][numFilledColors] = 0;
	    lut[3][numFilledColors] = 0;
	    numFilledColors++;
	}

	// Then, the partially transparent colors
	int numUsedHyper = numFilledHyper;
	if (numUsedHyper > numAlphaHCubes)
	    numUsedHyper = numAlphaHCubes;

	for (int i = 0; i < numUsedHyper; i++) {
	    int color = hypercubes[i].color(alphaHistogram);
	    // Hypercube alpha is the weighted average of bin*16. It is never raised to 255, so these
	    // entries stay below fullyOpaqueIdx.
	    lut[3][numFilledColors] = (byte)(color >> 24);      // Alpha
	    lut[0][numFilledColors] = (byte)(color >> 16 & 0xFF); // Red
	    lut[1][numFilledColors] = (byte)(color >> 8 & 0xFF);  // Green
	    lut[2][numFilledColors] = (byte)(color & 0xFF);       // Blue
	    numFilledColors++;
	}

	// The opaque cube gets whatever slots the transparent entry and the hypercubes left. In the
	// example above, that is 256-1-76 = 179.
	int numRGBColors = numColors - numFilledColors;
	if (fullyOpaquePixels == 0)
	    numRGBColors = 0;

	Cube[] cubes = null;
	int numFilledCubes = 0;
	if (numRGBColors > 0) {
	    cubes = new Cube[numRGBColors];
	    cubes[0] = new Cube(0, 0, 0,
				(1<<RGB_HIST_DEPTH)-1, 
				(1<<RGB_HIST_DEPTH)-1, 
				(1<<RGB_HIST_DEPTH)-1, histogram);
	    numFilledCubes = 1;
	    while(numFilledCubes < numRGBColors) {
		int index = -1;
		int generation = Integer.MAX_VALUE;

		// Look through the current list of cubes to find the 
		// cube that has the smallest generation and can be
		// split.
		for(int i=0; i<numFilledCubes; i++) {
		    if((cubes[i].generation < generation) &&
		       cubes[i].canSplit()) {
			index = i;
			generation = cubes[index].generation;
		    }
		}

		// If there are no more possible cubes, break.
		if(index < 0)
		    break;

		// Split the cube in half about the largest dimension.  Split
		// about the median.
		int splitDim = cubes[index].findSplit();
		if (splitDim == 0)
		    throw new RuntimeException("Cube split inconsistency");
		switch(splitDim) {
		case 1:
		    cubes[numFilledCubes++] = cubes[index].splitRed(histogram);
		    break;
		    
		case 2:
		    cubes[numFilledCubes++] = cubes[index].splitGreen(histogram);
		    break;
		    
		case 3:
		    cubes[numFilledCubes++] = cubes[index].splitBlue(histogram);
		    break;
		}
	    }
	}

	// Finally, the fully opaque colors.
	int numUsedCubes = numFilledCubes;
	if (numUsedCubes > numRGBColors)
	    numUsedCubes = numRGBColors;

	for (int i = 0; i < numUsedCubes; i++) {
	    int color = cubes[i].color(histogram);
	    lut[0][numFilledColors] = (byte)(color >> 16 & 0xFF); // Red
	    lut[1][numFilledColors] = (byte)(color >> 8 & 0xFF);  // Green
	    lut[2][numFilledColors] = (byte)(color & 0xFF);       // Blue
	    // Entries that stay unfilled after the loops remain all zero, with alpha 0.
	    lut[3][numFilledColors] = (byte)0xFF;                 // Alpha
	    numFilledColors++;
	}

	// We are now done...
	return lut;
    }

    // Build color histograms from a 32-bit ARGB image.  We return
    // the number of fully opaque pixels so that at least one color
    // can be allocated for the color cube, but only if there are
    // opaque pixels.
    private static int fillARGBHistograms(RenderedImage src, 
					  int[][][] histogram,
					  int[][][][] alphaHistogram,
					  int periodicity) {
	int i, j;
	
	// Get all useful information about the source image
	int minX   = src.getMinX();
	int minY   = src.getMinY();
	int w      = src.getWidth();
	int h      = src.getHeight();	

	// Make sure the source image has an alpha band
	SampleModel sm = src.getSampleModel();
	int srcBands = sm.getNumBands();
	if (srcBands < 4) {
	    throw new RuntimeException("Insufficient bit depth in " +
				       "fillARGBHistograms input image");
	}

	// This holds a complete line of image data
	int[] lineBuffer = new int[w * srcBands];
	
	// The more the histogram depth is small, the more the colors in one
	// histogram bin are close one to another.
	int histDepth = 8 - numColorsToBits(histogram.length);
	int alphaHistDepth = 8 - numColorsToBits(alphaHistogram.length);
	
	// Loop through the image and populate the color cube with possible
	// colors.
	int stepY = periodicity;
	int stepX = srcBands * periodicity;
	int fullyOpaquePixels = 0;
	int numSourcePixels = ((w + periodicity - 1) / periodicity) *
	    ((h + periodicity - 1) / periodicity);

	for (j = minY; j < (minY + h); j += stepY) {

	    // Load a line of pixel data
	    src.getData(new Rectangle(minX, j, w, 1)).
		getPixels(minX, j, w, 1, lineBuffer);
	    
	    for (i = 0; i < w * srcBands; i += stepX) {

		// Get the red, green, blue and alpha components of the current pixel.
			
		int red = lineBuffer[i];
		int green = lineBuffer[i + 1];
		int blue = lineBuffer[i + 2];
		// The fourth band is read as alpha. Red, green and blue are bands 0..2, and any further
		// bands are skipped by the srcBands stride.
		int alpha = lineBuffer[i + 3];
			
		// Just increment this number because at this point we are only
		// trying to gather the different colors present within the image.
		// The actual population will be found in shrink when values from
		// the histogram is copied into the corresponding Cube object.
		if (alpha == 255) {
		    // Only alpha exactly 255 counts as opaque; a pixel with alpha 254 goes to alpha bin
		    // 15.
		    histogram[red>>histDepth][green>>histDepth][blue>>histDepth]++;
		    fullyOpaquePixels++;
		} else
		    alphaHistogram[alpha>>alphaHistDepth]
			[red>>alphaHistDepth]
			[green>>alphaHistDepth]
			[blue>>alphaHistDepth]++;
	    }
	}

	// If not every pixel is opaque, move all pixels of the lowest
	// alpha bin into one group.  This single entry (0,0,0,0) will
	// later be used as the fully transparent color.
	if (fullyOpaquePixels != numSourcePixels) {
	    // This collapse runs only when some sampled pixel is not fully opaque. Alpha bin 0 holds
	    // every alpha from 0 to 15, because alphaHistDepth is 4. All of its cells, whatever their
	    // colour, are summed into the single cell [0][0][0][0]. That cell becomes the one fully
	    // transparent palette entry, so no pixel with alpha below 16 takes part in the hypercube
	    // split.
	    int numFullyTransparent = 0;
	    for (i = 0; i < alphaHistogram.length; i++) {
		for (j = 0; j < alphaHistogram.length; j++) {
		    for (int k = 0; k < alphaHistogram.length; k++) {
			numFullyTransparent += alphaHistogram[0][i][j][k];
			alphaHistogram[0][i][j][k] = 0;
		    }
		}
	    }
	    alphaHistogram[0][0][0][0] = numFullyTransparent;
	}

	return fullyOpaquePixels;
    }


    // The ARGB-LUT already exists; quantize the image using it
    private static void quantize32Bits(RenderedImage src,
				     BufferedImage dest,
				     byte lutMed[][]) {
	// Every pixel is matched by distance, and results are cached per ARGB value. There is no
	// index-map path here.
	int i, j, i1, j1;
	
	// Get all useful information about the source image
	int minX   = src.getMinX();
	int minY   = src.getMinY();
	int w      = src.getWidth();
	int h      = src.getHeight();	

	// Make sure the source image has an alpha band
	SampleModel sm = src.getSampleModel();
	int srcBands = sm.getNumBands();
	if (srcBands < 4) {
	    throw new RuntimeException("Insufficient bit depth in " +
				       "quantize32Bits input image");
	}

	// Use a hashtable to store values that have already been looked up,
	// rather than looking them up every time.  It maps a 32-bit ARGB
	// color to its palette index.
	Hashtable hashtable = new Hashtable();

	// This holds a complete line of image data
	int[] lineBuffer = new int[w * srcBands];

	// Find the first fully opaque color index
	int fullyOpaqueIdx = findOpaque(lutMed);

	// This writeable raster will hold the result
	WritableRaster wrRst = dest.getRaster();

	for (j = minY, j1 = 0; j < (minY + h); j++, j1++) {

	    src.getData(new Rectangle(minX, j, w, 1)).
		getPixels(minX, j, w, 1, lineBuffer);
		
	    // Loop through the image and compare each pixel against the color cube.
	    i1 = 0;
	    // Alpha must be the fourth band of each pixel, matching fillARGBHistograms.
	    for (i = 0; i < srcBands * w; i += srcBands) {
		int idx = findNearestARGBIndex(lineBuffer[i],
					       lineBuffer[i+1],
					       lineBuffer[i+2],
					       lineBuffer[i+3],
					       lutMed,
					       hashtable,
					       fullyOpaqueIdx);
		wrRst.setSample(i1++, j1, 0, idx);
	    }
	}
    }


    // Palettes of the kind of ARGB palettes that rgb32to8 generates
    // contain the colors with Alpha==255 only at the end.  Find precisely
    // the border between the two (the palette's length if none is opaque).
    private static int findOpaque(byte[][] lutMed) {
	// This relies on the layout built by computeARGBLUTMedian: the transparent entry, then
	// hypercube colours, then entries with alpha 0xFF. Hypercube alpha is at most 15*16 = 240, so
	// a partially transparent entry never reads as 255.
	int res = lutMed[0].length;
	for (int i = 0; i < lutMed[0].length; i++) {
	    if (lutMed[3][i] == (byte)255)
		return i;
	}
	return res;
    }

    // Find the closest palette entry and return its index.  Use the
    // hashtable for performance.
    private static int findNearestARGBIndex(int red,
					    int green,
					    int blue,
					    int alpha,
					    byte lutMed[][],
					    Hashtable hashtable,
					    int fullyOpaqueIdx) {

	int index = 0;

	// Create the key out of the desired pixel values
	Integer key = new Integer((alpha<<24) | (red<<16) | (green<<8) | blue);

	// Look in the hashtable to see if there has been a match for 
	// these particular pixel values already.  If so, return.
	Integer fromHashTable = (Integer)hashtable.get(key);
	if (fromHashTable != null) {
	    return fromHashTable.intValue();
	}

	// Here we know that the value was not in the hashtable.
	int minDist = 256*256*4;

	// We know that any fully opaque pixel should be mapped to a 
	// fully opaque entry and any partially transparent pixel
	// to a partially transparent entry
	int startIdx = (alpha==255) ? fullyOpaqueIdx : 0;
	// Opaque pixels search only [fullyOpaqueIdx, length) and all other pixels search only [0,
	// fullyOpaqueIdx). If a range is empty, for example when there are no partially transparent
	// entries and alpha is below 255, the loop does not run and index stays 0.
	int endIdx = (alpha==255) ? lutMed[0].length : fullyOpaqueIdx;

	// This runs after the key is built, so the cache is still keyed on the original colour. With
	// red, green and blue zeroed, the (0,0,0,0) entry at index 0 matches with distance 0, and
	// every alpha-0 pixel lands on the same index.
	if (alpha == 0) {
	    // We want to map all totally transparent pixels
	    // to the same index;  this means that all color values
	    // need to be made equal as well
	    red = green = blue = 0;
	}
	
	// Loop through the cube array and find the distance
	// between the array's color components and the desired color.
	for(int i=startIdx; i<endIdx; i++) {
	    int distance = (red-(lutMed[0][i]&0xFF)) * 
		(red-(lutMed[0][i]&0xFF)) +
		(green-(lutMed[1][i]&0xFF)) *
		(green-(lutMed[1][i]&0xFF)) +
		(blue-(lutMed[2][i]&0xFF)) *
		(blue-(lutMed[2][i]&0xFF)) +
		(alpha-(lutMed[3][i]&0xFF)) *
		(alpha-(lutMed[3][i]&0xFF));

	    // If the distance is 0, exact match found so break.
	    if(distance == 0) {
		index = i;
		break;
	    }
	    else if(distance < minDist) {
		// Set the distance as the minimum distance so far 
		// and set the index to the current cube.
		minDist = distance;
		index = i;
	    }
	}

	// Remember the closest index for this color.
	hashtable.put(key, new Integer(index));

	// Return.
	return index;
    }
}
