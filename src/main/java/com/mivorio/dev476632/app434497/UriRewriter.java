/*
 * Runs links handed out by the web screens through one rewriting step, which lower-cases the
 * scheme. The overload that takes a code delegates to the plain one, so every code gives the same
 * result.
 */
package com.mivorio.dev476632.app434497;

import android.net.Uri;

/**
 * Rewrites the links that the web screens hand to other apps.
 */
public final class UriRewriter
{
  private UriRewriter()
  {
  }

  /**
   * Returns the link with its scheme in lower case, as intent filters match schemes case by case:
   * HTTP://Example.com/A gives http://Example.com/A.
   */
  public static Uri rewrite(Uri uri)
  {
    return uri.normalizeScheme();
  }

  /**
   * Rewrites a link of a kind that the caller names with its code. The links of every kind get the
   * same rewriting here.
   */
  public static Uri rewrite(Uri uri, int code)
  {
    return rewrite(uri);
  }
}
