package com.ibm.webos.util;

/**
 * Utility class for manipulating strings.
 */

public class StringUtil {

  public StringUtil() {
  }

  /**
   * Concatenates all elements of the array into a single StringBuffer.
   * Each element is separated with a space.
   * @param array array to concatenate
   */
  public static StringBuffer concat(String[] array) {
    return concat(array, 0, array.length, " ");
  }

  public static StringBuffer concat(String[] array, String seperator) {
    return concat(array, 0, array.length, seperator);
  }

  public static StringBuffer concat(String[] array, int startIndex, int num) {
    return concat(array, startIndex, num, " ");
  }

  /**
   * Concatenates <code>num</code> elements of the Object array, starting at
   * <code>startIndex</code>, into a single StringBuffer.
   * 
   * @param array
   *          array to concatenate
   * @param startIndex
   *          of the first element to concatenate
   * @param num
   *          of elements to concatenate
   * @param separator
   *          between elements
   */
  public static StringBuffer concat(Object[] array, int startIndex, int num, String separator) {
    int total = 0;
    int endIndex = startIndex + num;

    for (int i = startIndex; i < endIndex; i++) {
      if (array[i] == null) {
        total++;
      } else {
        total += array[i].toString().length() + 1;
      }
    }

    StringBuffer result = new StringBuffer(total);

    if (num > 0 && array[startIndex] != null) {
      result = result.append(array[startIndex].toString());
    }

    for (int i = startIndex + 1; i < endIndex; i++) {
      result = result.append(separator);
      if (array[i] != null) {
        result = result.append(array[i].toString());
      }
    }

    return result;
  }

  /**
   * Pads the string with character 'c', to size.
   * 
   * @param inString String to pad
   * @param size Length of output string
   * @param c Character used for the padding characters
   */
  public static String pad(String inString, int size, char c) {
    return StringUtil.pad(inString, size, c, true);
  }

  /**
   * Pads the string with character 'c', to size.
   * 
   * @param inString String to pad
   * @param size Length of output string
   * @param c Character used for the padding characters
   * @param right If true, pad to right end of string
   */
  public static String pad(String inString, int size, char c, boolean right) {
    if (inString.length() == size) { // no padding required
      return (inString);
    }
    if (inString.length() > size) { // no padding required -- we could only truncate
      return (inString.substring(0, size));
    }

    char[] outChars = new char[size];
    if (right == true) {
      inString.getChars(0, inString.length(), outChars, 0);
      for (int index = inString.length(); index < size; index++) {
        outChars[index] = c;
      }
    } else {
      inString.getChars(0, inString.length(), outChars, size - inString.length());
      for (int index = 0; index < size - inString.length(); index++) {
        outChars[index] = c;
      }
    }
    return new String(outChars);

  } // end pad method

  /**
   * Build a new array given an array of arrays
   * 
   * @param possible Array of arrays
   * @return Array containing all elements of possible arrays.
   */
  public static String[] concatString(String[][] possible) {
    int stringCount = 0;
    for (int i = 0; i < possible.length; i++) {
      stringCount += possible[i].length;
    }
    int index = 0;
    String[] values = new String[stringCount];
    for (int i = 0; i < possible.length; i++) {

      for (int k = 0; k < possible[i].length; k++) {
        values[index++] = possible[i][k];
      }
    }

    return values;
  }

  /**
   * Build a new array given an array of arrays
   * 
   * @param possible Array of arrays
   * @return Array containing all elements of possible arrays.
   */
  public static int[] concatInt(int[][] possible) {
    int intCount = 0;
    for (int i = 0; i < possible.length; i++) {
      intCount += possible[i].length;
    }
    int index = 0;
    int[] values = new int[intCount];
    for (int i = 0; i < possible.length; i++) {

      for (int k = 0; k < possible[i].length; k++) {
        values[index++] = possible[i][k];
      }
    }

    return values;
  }

  public static void main(String[] args) {
    String[][] inputs = new String[3][];
    inputs[0] = new String[] { "arg0", "arg1", "arg2", "arg2.5" };

    inputs[1] = new String[] { "arg3", "arg4" };

    inputs[2] = new String[] { "arg5", "arg6", "arg7", "arg8", "arg9" };

    String[] output = concatString(inputs);

    for (int i = 0; i < output.length; i++) {
      System.out.println(output[i]);
    }
  }

} // end StringUtil class
