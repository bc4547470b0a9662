/*
 * Sorts in place by first building a max-heap from the bottom up, then repeatedly swapping the
 * largest element to the end and restoring the heap on the shorter prefix.
 */
package edu.ucsd.util;

/**
 * In-place heap sort into ascending order.
 */
public class HeapSort {

  public static void sort(Comparable[] a) {
    int n = a.length;
    for (int i = n / 2 - 1; i >= 0; i--) {
      siftDown(a, i, n);
    }
    for (int end = n - 1; end > 0; end--) {
      Comparable temp = a[0];
      a[0] = a[end];
      a[end] = temp;
      siftDown(a, 0, end);
    }
  }

  private static void siftDown(Comparable[] a, int root, int n) {
    while (2 * root + 1 < n) {
      int child = 2 * root + 1;
      // Taking the larger child keeps the parent above both children after the swap.
      if (child + 1 < n && a[child].compareTo(a[child + 1]) < 0) {
        child++;
      }
      if (a[root].compareTo(a[child]) >= 0) {
        return;
      }
      Comparable temp = a[root];
      a[root] = a[child];
      a[child] = temp;
      root = child;
    }
  }
}
