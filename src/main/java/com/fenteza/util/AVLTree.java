/*
 * Maps Comparable keys to values in a binary search tree kept height-balanced. Each recursive
 * insert or remove rebuilds the path back to the root and passes every node on it through balance,
 * which refreshes the node's cached height and rotates when its subtrees differ by more than one.
 * The public methods store whatever the recursion returns in m_root, because a rotation can put a
 * different node on top. remove hands the found value out through m_removed, since the helper
 * returns a subtree.
 */
package com.fenteza.util;

/**
 * AVL 树: 以 Comparable 为键的平衡二叉树, 以子树高度保持平衡
 */
public class AVLTree {

	protected Node m_root;
	protected int m_size = 0;
	// the value found by the last remove
	private Object m_removed;

	static class Node {
		Comparable key;
		Object value;
		Node left;
		Node right;
		/**
		 * A leaf has height 1 and an absent child counts as 0, so a node's height is one more than
		 * its taller child's.
		 */
		int height = 1;

		Node(Comparable k, Object v) {
			key = k;
			value = v;
		}
	}

	public int size() {
		return m_size;
	}

	/**
	 * 插入键值, 相同的键取新值
	 */
	public void insert(Comparable key, Object value) {
		m_root = insert(m_root, key, value);
	}

	/**
	 * 查找键对应的值, 没有则返回 null
	 */
	public Object find(Comparable key) {
		Node n = m_root;
		while(n != null) {
			int c = key.compareTo(n.key);
			if(c == 0) return n.value;
			n = (c < 0) ? n.left : n.right;
		}
		return null;
	}

	/**
	 * 删除键, 返回其值, 没有则返回 null
	 */
	public Object remove(Comparable key) {
		m_removed = null;
		m_root = remove(m_root, key);
		Object o = m_removed;
		m_removed = null;
		return o;
	}

	private Node insert(Node n, Comparable key, Object value) {
		if(n == null) {
			m_size++;
			return new Node(key, value);
		}
		int c = key.compareTo(n.key);
		// An equal key replaces the value in place, and size and shape stay unchanged.
		if(c == 0) {
			n.value = value;
			return n;
		} else if(c < 0) {
			n.left = insert(n.left, key, value);
		} else {
			n.right = insert(n.right, key, value);
		}
		return balance(n);
	}

	private Node remove(Node n, Comparable key) {
		if(n == null) return null;
		int c = key.compareTo(n.key);
		if(c < 0) {
			n.left = remove(n.left, key);
		} else if(c > 0) {
			n.right = remove(n.right, key);
		} else {
			m_removed = n.value;
			m_size--;
			if(n.left == null) return n.right;
			if(n.right == null) return n.left;
			// 用右子树的最小节点替换
			Node min = n.right;
			while(min.left != null) min = min.left;
			// removeMin unlinks the successor first, lifting its right child; only then does the
			// successor take the removed node's children.
			n.right = removeMin(n.right);
			min.left = n.left;
			min.right = n.right;
			n = min;
		}
		return balance(n);
	}

	private Node removeMin(Node n) {
		if(n.left == null) return n.right;
		n.left = removeMin(n.left);
		return balance(n);
	}

	private static int height(Node n) {
		return (n == null) ? 0 : n.height;
	}

	private static void update(Node n) {
		n.height = Math.max(height(n.left), height(n.right)) + 1;
	}

	private static Node rotateRight(Node n) {
		Node l = n.left;
		n.left = l.right;
		l.right = n;
		update(n);
		update(l);
		return l;
	}

	private static Node rotateLeft(Node n) {
		Node r = n.right;
		n.right = r.left;
		r.left = n;
		update(n);
		update(r);
		return r;
	}

	private static Node balance(Node n) {
		update(n);
		int b = height(n.left) - height(n.right);
		if(b > 1) {
			// Left-right case: if the left child leans right, rotating it left first lets a single
			// right rotation restore balance.
			if(height(n.left.left) < height(n.left.right)) n.left = rotateLeft(n.left);
			return rotateRight(n);
		}
		if(b < -1) {
			if(height(n.right.right) < height(n.right.left)) n.right = rotateRight(n.right);
			return rotateLeft(n);
		}
		return n;
	}
}
