package unnamed;

/**
 * Dynamic object collection with automatic resizing capability
 * Provides list operations similar to ArrayList implementation
 */
public final class ObjectList {
  private Object[] items;
  
  /** Number of elements in the list */
  public int size;
  
  /**
   * Default constructor initializes with capacity 10
   */
  public ObjectList() {
    this(10);
  }
  
  /**
   * Constructor with specified initial capacity
   * @param initialCapacity Initial array capacity
   */
  private ObjectList(int initialCapacity) {
    items = new Object[initialCapacity];
  }
  
  /**
   * Adds an object to the end of the list
   * @param object Object to add
   */
  public final void add(Object object) {
    if (object == null) return;
    ensureCapacity(size + 1);
    items[size++] = object;
  }
  
  /**
   * Ensures capacity for specified minimum size
   * @param minCapacity Minimum required capacity
   */
  private void ensureCapacity(int minCapacity) {
    int currentCapacity = items.length;
    if (minCapacity > currentCapacity) {
      Object[] oldItems = items;
      int newCapacity = currentCapacity * 2;
      if (newCapacity < minCapacity) {
        newCapacity = minCapacity;
      }
      items = new Object[newCapacity];
      System.arraycopy(oldItems, 0, items, 0, size);
    }
  }
  
  /**
   * Removes element at specified index
   * @param index Position to remove
   */
  public final void removeAt(int index) {
    if (index >= 0 && index < size) {
      int moveCount = size - 1 - index;
      System.arraycopy(items, index + 1, items, index, moveCount);
      items[--size] = null;
    } else {
      throw new ArrayIndexOutOfBoundsException(index + " index <> " + size);
    }
  }
  
  /**
   * Removes all elements from the list
   */
  public final void clear() {
    // Explicitly nullify references to help GC
    for (int i = 0; i < items.length; i++) {
      items[i] = null;
    }
    // Reset to initial capacity
    items = new Object[10];
    // Suggest garbage collection
    System.gc();
    size = 0;
  }
  
  /**
   * Retrieves object at specified index
   * @param index Element position
   * @return Object at index or null if invalid
   */
  public final Object get(int index) {
    return (index >= 0 && index < size) ? items[index] : null;
  }
  
  /**
   * Finds index of specific object using equals()
   * @param object Object to search for
   * @return Index of first matching object or -1
   */
  public final int indexOf(Object object) {
    for (int i = 0; i < size; i++) {
      if (items[i].equals(object)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Checks if list is empty
   * @return true if list contains no elements
   */
  public final boolean isEmpty() {
    return size == 0;
  }
}
