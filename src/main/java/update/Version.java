/*
 * Defines the version ordering UpdateTask uses. A version is a tree of items of three kinds:
 * numbers (kind 0), qualifier strings (kind 1) and nested lists (kind 2). Each pair of kinds
 * compares by a fixed rule. compareTo(null) compares an item against a missing position, which
 * lets lists of different lengths be compared element by element.
 */
package update;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

public final class Version {

  public static final class NumberItem
    implements Item {

    public static final BigInteger ZERO = new BigInteger("0");

    public static final NumberItem ZERO_ITEM = new NumberItem();

    public final BigInteger value;

    public NumberItem() {
      this.value = ZERO;
    }

    public NumberItem(String str) {
      this.value = new BigInteger(str);
    }

    @Override
    public final int getKind() {
      return 0;
    }

    @Override
    public final boolean isZero() {
      return ZERO.equals(this.value);
    }

    @Override
    public final int compareTo(Item item) {
      if (item == null) {
        return ZERO.equals(this.value) ? 0 : 1;
      } else {
        switch (item.getKind()) {
          case 0:
            return this.value.compareTo(((NumberItem) item).value);
          case 1:
          case 2:
            return 1;
          default:
            throw new RuntimeException("invalid item: " + item.getClass());
        }
      }
    }

    @Override
    public final String toString() {
      return this.value.toString();
    }

  }

  public static final class StringItem
    implements Item {

    /**
     * Order of the known qualifiers; the empty qualifier sits at index 5, between snapshot and sp.
     */
    public static final List<String> QUALIFIERS = Arrays
        .asList("alpha", "beta", "milestone", "rc", "snapshot", "", "sp");

    public static final Properties ALIASES = new Properties();
    static {
      // ga and final mean a release with no qualifier; cr is read as rc.
      ALIASES.put("ga", "");
      ALIASES.put("final", "");
      ALIASES.put("cr", "rc");
    }

    public static final String EMPTY_INDEX = String.valueOf(QUALIFIERS
        .indexOf(""));

    public String value;

    public StringItem(String str, boolean followedByDigit) {
      // The single letters a, b and m expand only when a digit follows, so 'a1' gives alpha but a
      // lone 'a' stays 'a'.
      if (followedByDigit && str.length() == 1) {
        switch (str.charAt(0)) {
          case 'a':
            str = "alpha";
            break;
          case 'b':
            str = "beta";
            break;
          case 'm':
            str = "milestone";
            break;
        }
      }
      this.value = ALIASES.getProperty(str, str);
    }

    @Override
    public final int getKind() {
      return 1;
    }

    @Override
    public final boolean isZero() {
      return canonicalize(this.value).compareTo(EMPTY_INDEX) == 0;
    }

    /**
     * A known qualifier becomes its index as a string; an unknown one becomes '7-' plus its text,
     * so it sorts after every known one, and unknown ones sort alphabetically among themselves.
     */
    public static String canonicalize(String str) {
      List list = QUALIFIERS;
      int index = list.indexOf(str);
      return index == -1 ? list.size() + "-" + str : String.valueOf(index);
    }

    @Override
    public final int compareTo(Item item) {
      if (item == null) {
        // Against a missing position, alpha through snapshot give a negative result and sp or
        // unknown text a positive one, so 1-rc < 1 < 1-sp.
        return canonicalize(this.value).compareTo(EMPTY_INDEX);
      } else {
        switch (item.getKind()) {
          // A string ranks below a number or a list.
          case 0:
            return -1;
          case 1:
            return canonicalize(this.value).compareTo(
                canonicalize(((StringItem) item).value));
          case 2:
            return -1;
          default:
            throw new RuntimeException("invalid item: " + item.getClass());
        }
      }
    }

    @Override
    public final String toString() {
      return this.value;
    }

  }

  @SuppressWarnings("serial")
  public static final class ItemList
    extends ArrayList<Item>
    implements Item {

    public ItemList() {
    }

    @Override
    public final int getKind() {
      return 2;
    }

    @Override
    public final boolean isZero() {
      return size() == 0;
    }

    /**
     * Walks backward, dropping zero items (a 0, an empty qualifier or an empty list) until it
     * reaches the first non-zero one.
     */
    public final void removeTrailingZeros() {
      for (ListIterator iterator = listIterator(size()); iterator
          .hasPrevious();) {
        Item item = (Item) iterator.previous();
        if (item.isZero()) {
          iterator.remove();
        } else {
          break;
        }
      }
    }

    @Override
    public final int compareTo(Item item) {
      if (item == null) {
        // Against a missing position, an empty list ties and otherwise its first item decides.
        if (size() == 0) {
          return 0;
        }
        Item first = get(0);
        return first.compareTo(null);
      }
      switch (item.getKind()) {
        // A list ranks below a number but above a string.
        case 0:
          return -1;
        case 1:
          return 1;
        case 2:
          Iterator left = iterator();
          Iterator right = ((ItemList) item).iterator();
          int result;
          do {
            if ((!left.hasNext()) && (!right.hasNext())) {
              return 0;
            }
            // Pairs items by position, using null for the shorter side; when only the right side
            // has an item its result is negated, and the first non-zero result decides.
            Item l = left.hasNext() ? (Item) left.next() : null;
            Item r = right.hasNext() ? (Item) right.next() : null;
            if (l == null) {
              if (r == null) {
                result = 0;
              } else {
                result = r.compareTo(l) * -1;
              }
            } else {
              result = l.compareTo(r);
            }
            if (result == 0)
              continue;
            return result;
          } while (true);
      }
      throw new RuntimeException("invalid item: " + item.getClass());
    }

    @Override
    public final String toString() {
      StringBuilder buffer = new StringBuilder("(");
      Iterator iter = iterator();
      while (iter.hasNext()) {
        buffer.append(iter.next());
        if (iter.hasNext()) {
          buffer.append(',');
        }
      }
      buffer.append(')');
      return buffer.toString();
    }

  }

  public interface Item {
    int getKind();

    boolean isZero();

    int compareTo(Item item);
  }

  /**
   * Numbers become BigInteger, so long digit runs cannot overflow; any other text becomes a
   * qualifier not followed by a digit.
   */
  public static Item parse(boolean isDigit, String buf) {
    return isDigit ? new NumberItem(buf) : new StringItem(buf, false);
  }

}
