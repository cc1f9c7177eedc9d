/*
 * Represents a Splunk release as major, minor and maint integers, built from a dotted string or
 * given directly, with equality, ordering and a three-int stream form. The named constants are
 * fixed release points for comparisons, and INVALID, whose major is 0, marks an unusable version.
 * compareTo places any version with major 0 below every valid one. write and read use Utils to
 * send the three ints in the same order, so the two methods must change together.
 */
package com.splunk.df.search;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class SplunkReleaseVersion implements Serializable, Comparable<SplunkReleaseVersion> {
  private int major;
  private int minor;
  private int maint;
  
  public final static SplunkReleaseVersion INVALID = new SplunkReleaseVersion(0, 0, 0);
  public final static SplunkReleaseVersion MADONNA = new SplunkReleaseVersion(4, 0);
  public final static SplunkReleaseVersion PRINCE = new SplunkReleaseVersion(4, 1);
  public final static SplunkReleaseVersion V4_1_1 = new SplunkReleaseVersion(4, 1, 1);
  public final static SplunkReleaseVersion HAMMER = new SplunkReleaseVersion(4, 2);
  public final static SplunkReleaseVersion V4_2_3 = new SplunkReleaseVersion(4, 2, 3);
  public final static SplunkReleaseVersion BIEBER = new SplunkReleaseVersion(4, 3);
  public final static SplunkReleaseVersion ACE = new SplunkReleaseVersion(5, 0);
  public final static SplunkReleaseVersion BUBBLES = new SplunkReleaseVersion(6, 0);
  public final static SplunkReleaseVersion CUPCAKE = new SplunkReleaseVersion(6, 1);
  public final static SplunkReleaseVersion DASH = new SplunkReleaseVersion(6, 2);
  public final static SplunkReleaseVersion EMBER = new SplunkReleaseVersion(6, 3);
  public final static SplunkReleaseVersion FLUTTERSHY = new SplunkReleaseVersion(6,3,1511);
  public final static SplunkReleaseVersion GALAXY = new SplunkReleaseVersion(6, 4);
  public final static SplunkReleaseVersion HONEYBUZZ = new SplunkReleaseVersion(6,4,1606);
  public final static SplunkReleaseVersion IVORY = new SplunkReleaseVersion(6, 5);
  public final static SplunkReleaseVersion JACKHAMMER = new SplunkReleaseVersion(6,5,1612);
  public final static SplunkReleaseVersion KIMONO = new SplunkReleaseVersion(6, 6);
  public final static SplunkReleaseVersion MINTY = new SplunkReleaseVersion(7, 0);
  public final static SplunkReleaseVersion NIGHTLIGHT = new SplunkReleaseVersion(7, 1);
  public final static SplunkReleaseVersion ORANGESWIRL = new SplunkReleaseVersion(7, 2);
  public final static SplunkReleaseVersion PINKIEPIE = new SplunkReleaseVersion(7, 3);
  public final static SplunkReleaseVersion QUAKE = new SplunkReleaseVersion(8, 0);
  
  public SplunkReleaseVersion(String versionStr) {
    if (versionStr == null || versionStr.trim().equals("")) {
      throw new RuntimeException("Invalid splunk version:"+versionStr);
    }
    
    String[] parts = versionStr.trim().split("\\.");
    if (parts.length >= 1) {
      this.major = Integer.parseInt(parts[0]);
    }
    if (parts.length >= 2) {
      this.minor = Integer.parseInt(parts[1]);
    }
    if (parts.length >= 3) {
      this.maint = Integer.parseInt(parts[2]);
    }
  }
  
  public SplunkReleaseVersion(int major, int minor, int maint) {
    this.major = major;
    this.minor = minor;
    this.maint = maint;
  }
  
  public SplunkReleaseVersion(int major, int minor) {
    this.major = major;
    this.minor = minor;
    this.maint = 0;
  }
  
  public boolean isValid() {
    // Checks only major, so "0.5" parses but is reported invalid.
    return this.major != 0;      
  }

  @Override
  public int hashCode() {
    // Combines all three fields, the same ones equals compares, so equal versions always hash
    // alike.
    final int prime = 31;
    int result = 1;
    result = prime * result + maint;
    result = prime * result + major;
    result = prime * result + minor;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, so an instance of a subclass never equals a plain SplunkReleaseVersion.
    if (getClass() != obj.getClass()) {
      return false;
    }
    
    SplunkReleaseVersion other = (SplunkReleaseVersion) obj;
    if (maint != other.maint) {
      return false;
    }

    if (major != other.major) {
      return false;
    }

    if (minor != other.minor) {
      return false;
    }
    
    return true;
  }

  @Override
  public int compareTo(SplunkReleaseVersion other) {
    if (major != other.major) {
      if (!isValid()) return -1;
      if (!other.isValid()) return 1;
      return major - other.major;
    }
    
    if (minor != other.minor) {
      return minor - other.minor;
    }
    
    return maint - other.maint;
  }
  
  @Override
  public String toString() {
    // Always prints three parts, so MINTY shows as "[splunk version: 7.0.0]".
    return "[splunk version: "+major+"."+minor+"."+maint+"]";
  }
  
  /**
   * Field order major, minor, maint must match read.
   */
  public static void write(OutputStream os, SplunkReleaseVersion splunkReleaseVersion) throws IOException {
    Utils.write(os, splunkReleaseVersion.major);
    Utils.write(os, splunkReleaseVersion.minor);
    Utils.write(os, splunkReleaseVersion.maint);
  }
  
  /**
   * Reads in the order write emits; the third int is the maint part.
   */
  public static SplunkReleaseVersion read(InputStream is) throws IOException {
    int deserMajor = Utils.readInt(is);
    int deserMinor = Utils.readInt(is);
    int deserMain = Utils.readInt(is);
    return new SplunkReleaseVersion(deserMajor, deserMinor, deserMain);
  }
}
