/*
 * Holds one user's cached id, right codes and preferences, and sorts each right code into derived
 * sets and flags when it is added. Rights are classified by string prefix, so the derived sets and
 * the two flags stay consistent only when rights go through addRight and not through the raw
 * getter. Preferences are a plain key/value map that callers fill and clear. Nothing here removes
 * a right or resets a flag, so an entry only gains rights until a new one replaces it.
 */
package io.oblevik.common.security.cache;

import io.oblevik.common.security.domain.SystemRights;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

public class UserCacheEntry {

  @Getter
  @Setter
  private int id;
  @Getter
  private Set<String> rights = new HashSet<>();
  @Getter
  private Map<String, String> preferences = new HashMap<>();
  @Getter
  private Set<String> domainReadRights = new HashSet<>();
  @Getter
  private Set<String> domainWriteRights = new HashSet<>();
  @Getter
  private Set<String> categoryReadRights = new HashSet<>();
  @Getter
  private Set<String> categoryWriteRights = new HashSet<>();
  /**
   * Set by addRight and never reset to false.
   */
  private boolean readGlobalParams;
  private boolean readACParams;
  
  /**
   * Adds the code to rights, then files it by prefix; enum name() returns the constant's
   * identifier, so the PAR_R check also catches PAR_R_ALL and PAR_R_CAT_ codes. Example:
   * "PAR_R_CAT_X" goes into rights and categoryReadRights and sets readACParams; "PROD_W_X" goes
   * into rights and domainWriteRights only. A null code throws NullPointerException.
   */
  public void addRight(String rightCode) {
    
    // Interning makes equal codes shared across the many cached entries instead of held as
    // separate copies.
    rights.add(rightCode.intern());
    
    if (rightCode.startsWith("PROD_R_")) {
      domainReadRights.add(rightCode.intern());
    }
    if (rightCode.startsWith("PROD_W_")) {
      domainWriteRights.add(rightCode.intern());
    }
    if (rightCode.startsWith(SystemRights.PAR_R.name())) {
      categoryReadRights.add(rightCode.intern());
      // Only the exact codes PAR_R and PAR_R_ALL grant global reads; every other PAR_R-prefixed
      // code is checked for the category prefix.
      if (SystemRights.PAR_R.name().equals(rightCode) || SystemRights.PAR_R_ALL.name().equals(rightCode)) {
        readGlobalParams = true;
      } else if (rightCode.startsWith(SystemRights.PAR_R_CAT_.name())) {
        readACParams = true;
      }
    }
    if (rightCode.startsWith(SystemRights.PAR_W.name())) {
      categoryWriteRights.add(rightCode.intern());
    }
  }

  public void addPreference(String key, String value) {
    // Both key and value are interned, so a null key or value throws NullPointerException here.
    preferences.put(key.intern(), value.intern());
  }

  /**
   * Exact match only; a prefix or a derived set does not count.
   */
  public boolean hasRight(String rightCode) {
    return rights.contains(rightCode);
  }

  /**
   * Reads the DOMAIN_PROFILE preference; it is null when that preference was never added or was
   * cleared.
   */
  public String getCurrentProfile() {
    return preferences.get("DOMAIN_PROFILE");
  }

  public String getPreference(String key) {
    return preferences.get(key);
  }

  /**
   * Rights and their derived sets and flags are left untouched.
   */
  public void clearPreferences() {
    preferences.clear();
  }

  public boolean canReadGlobalParams() {
    return readGlobalParams;
  }

  public boolean canReadAnyACParam() {
    return readACParams;
  }

  @Override
  public String toString() {
    return "UserCacheEntry [id=" + id + "]";
  }

  /**
   * Compares every field, so two entries with the same id but different rights or preferences are
   * unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    UserCacheEntry that = (UserCacheEntry) o;
    return id == that.id &&
        readGlobalParams == that.readGlobalParams &&
        readACParams == that.readACParams &&
        Objects.equals(rights, that.rights) &&
        Objects.equals(preferences, that.preferences) &&
        Objects.equals(domainReadRights, that.domainReadRights) &&
        Objects.equals(domainWriteRights, that.domainWriteRights) &&
        Objects.equals(categoryReadRights, that.categoryReadRights) &&
        Objects.equals(categoryWriteRights, that.categoryWriteRights);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, rights, preferences, domainReadRights, domainWriteRights, categoryReadRights, categoryWriteRights, readGlobalParams,
        readACParams);
  }
}
