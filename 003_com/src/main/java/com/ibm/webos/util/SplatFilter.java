package com.ibm.webos.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

/**
 * A FilenameFilter that matches file names against a wildcard pattern.
 * Only the wildcard '*' is implemented.
 * <p>
 * '*.jpg'    matches any file ending in '.jpg'
 * 'foo*.jpg' matches a file beginning with 'foo' and ending in '.jpg'
 * 'foo'      will only match an exact file named 'foo'
 * '*foo*'    will match a file containing 'foo'
 * Matching is case sensitive.
 */
public class SplatFilter implements FilenameFilter
{
  /** wildcard for 0 to many characters */
  public static char    any  = '*';
  /** any as string for tokenizer */
  public static String anys = "*";
  /** debug flag */
  final static boolean debug = false;
  /** first charater of filename must match */
  protected boolean first   = true;
  /** last character of filename must match */
  protected boolean last    = true;
  /** no * characters - only match exact */
  protected boolean matchExact = false;
  /** tokens from filename that must match */
  protected String[] matchtoks = null;

  /**
   * Create a FilenameFilter that filters for the given filename pattern.
   *
   * @param filename the pattern, possibly containing '*'
   */
  public SplatFilter(String filename)
  {
    if (filename == null || filename.length() == 0)
      return;
    
    // if starts with any char then     
    if (filename.charAt(0) == any)
      first = false;
    if (filename.charAt(filename.length() - 1) == any)
      last = false;

    StringTokenizer tok = new StringTokenizer(filename, anys);
    if (tok.countTokens() == 0)
      return; // all entries match

    // we should already have checked for * but lets be careful
    if (first && last && tok.countTokens() == 1)
      matchExact = true;

    matchtoks = new String[tok.countTokens()];
    int x = 0;
    while (tok.hasMoreTokens()) {
      matchtoks[x] = tok.nextToken();
      x++;
    }
  }

  /**
   * Tests if a specified file should be included in a file list.
   * <p>
   * If the pattern does not begin with '*', the name must start with the
   * first token; if it does not end with '*', the name must end with the
   * last token. The remaining tokens must then appear in order in the name.
   */
  public boolean accept(File dir, String name)
  {
    // brute force type early out
    if (matchtoks == null) // no characters in the pattern or there is "*"
      return true;
    if (matchExact)
    { // exactly one token and no * characters
      if (name.equals(matchtoks[0]))
        return true;
      else
        return false;
    }

    int i = 0;
    int mc = 0;
    int end = name.length();
    int len = matchtoks.length;

    if (first) { // compare first token
      if (!name.startsWith(matchtoks[0]))
        return false;

      mc = matchtoks[0].length();
      i = 1;
    }

    if (last) { // compare last token
      int found = name.lastIndexOf(matchtoks[len - 1]);
      if (found < 0)
        return false;
      if (found + matchtoks[len - 1].length() != name.length())
        return false;
      if (found < mc)
        return false;
      end = found;
      len--;
    }

    for (; i < len; i++) {
      int found = name.indexOf(matchtoks[i], mc);
      if (found < 0 || found + matchtoks[i].length() > end)
        return false;
      mc = found + matchtoks[i].length();
    }
    return true;
  }
}
