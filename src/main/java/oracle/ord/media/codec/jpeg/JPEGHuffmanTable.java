package oracle.ord.media.codec.jpeg;

/**
 * A JPEG Huffman table as in a DHT marker: lengths[1..16] count the codes of
 * each length, symbols lists the coded values.
 */
public class JPEGHuffmanTable
{
  private short[] lengths;
  private short[] symbols;

  public JPEGHuffmanTable(short[] lengths, short[] symbols)
  {
    // Copies the arrays so that later changes by the caller do not reach the table.
    this.lengths = lengths.clone();
    this.symbols = symbols.clone();
  }

  public short[] getLengths()
  {
    return lengths.clone();
  }

  public short[] getSymbols()
  {
    return symbols.clone();
  }
}
