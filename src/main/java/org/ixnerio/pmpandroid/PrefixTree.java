package org.ixnerio.pmpandroid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A trie-like data structure that stores a set of strings.
 */
public class PrefixTree implements Serializable {
    /**
     * Root with an empty segment. remove never prunes or merges at the head, so this segment stays
     * empty. The head is marked as a leaf only when the empty string is stored.
     */
    private final Node head;
    /**
     * Number of stored strings, that is nodes whose leaf flag is set. Leaf marks a stored string,
     * not a childless node.
     */
    private int size;

    private static final long serialVersionUID = -2367394859309417830L;

    public PrefixTree() {
        head = new Node("", false);
    }

    public PrefixTree(Set<String> strs) {
        head = new Node("", false);
        for (String s : strs) {
            this.add(s);
        }
    }

    /**
     * @return the longest stored string that is a prefix of str, or null if none is
     */
    public String getMatchingPrefix(String str) {

        String toBeMatched = str;
        Node curr = head;
        String longestStored = null;
        while (true) {

            // Each pass strips the segment of the node just entered; on the first pass that is the
            // head's empty segment.
            toBeMatched = toBeMatched.substring(curr.getSegment().length());

            // tree has exact match
            if (toBeMatched.length() == 0) {
                if (!curr.isLeaf()) {
                    return longestStored;
                }
                return str;
            }
            if (curr.isLeaf() && curr != head) {
                longestStored = str.substring(0, str.length() - toBeMatched.length());
            }

            // move on to next appropriate node
            boolean success = false;
            for (Node potentialPrefix : curr.getChildren()) {
                if (toBeMatched.startsWith(potentialPrefix.getSegment())) {
                    curr = potentialPrefix;
                    success = true;
                    break;
                }
            }

            // no nodes have a matching segment
            if (!success) {
                // The walk stopped inside the tree. With "a", "abc" and "abe" stored, "abd" stops
                // at the unstored "ab" node and gets "a", the last stored node passed.
                if (!curr.isLeaf() || curr == head) {
                    return longestStored;
                }
                // With only "a" stored and str "abd", the remainder is "bd", so this returns
                // "abd".substring(0, 1) = "a".
                return str.substring(0, str.length() - toBeMatched.length());
            }
        }
    }

    public void add(String str) {

        String toBeMatched = str;
        Node curr = head;
        while (true) {
            toBeMatched = toBeMatched.substring(curr.getSegment().length());

            // tree has exact match
            if (toBeMatched.length() == 0) {
                break;
            }

            // move on to next appropriate node
            boolean success = false;
            for (Node potentialPrefix : curr.getChildren()) {
                if (toBeMatched.startsWith(potentialPrefix.getSegment())) {
                    curr = potentialPrefix;
                    success = true;
                    break;
                }
            }

            // no nodes have a matching segment
            if (!success) {

                // find which node has longest common segment
                int longestMatch = 0;
                // This point is reached only when no child prefixes the remainder, so any positive
                // match is a partial overlap with one child.
                int longestMatchIdx = -1;
                for (int i = 0; i < curr.getChildren().size(); i++) {
                    int len = lengthOfLongestCommonPrefix(curr.getChildren().get(i).getSegment(), toBeMatched);
                    if (len > longestMatch) {
                        longestMatchIdx = i;
                        longestMatch = len;
                    }
                }

                if (longestMatch == 0) {
                    // nothing matched, just add a new node
                    curr.getChildren().add(new Node(toBeMatched, true));
                } else if (longestMatch == toBeMatched.length()) {

                    // new node is prefix of child
                    Node child = curr.getChildren().get(longestMatchIdx);
                    // Example: with child "abc", adding "ab" gives a stored "ab" with child "c".
                    // The child's remainder is never empty, because an equal segment would have
                    // matched above.
                    curr.getChildren().remove(longestMatchIdx);
                    Node newNode = new Node(toBeMatched, true);
                    newNode.getChildren().add(child);
                    child.setSegment(child.getSegment().substring(longestMatch));
                    curr.getChildren().add(newNode);
                } else {

                    // child and new node share common prefix
                    Node child = curr.getChildren().get(longestMatchIdx);
                    // Example: with child "abc", adding "abx" gives an unstored "ab" with children
                    // "c" and "x".
                    curr.getChildren().remove(longestMatchIdx);

                    // create a new common prefix node
                    Node newNode = new Node(toBeMatched.substring(0, longestMatch), false);

                    // set previous child to be child of common prefix node
                    newNode.getChildren().add(child);

                    // add new string to be child of common prefix node
                    newNode.getChildren().add(new Node(toBeMatched.substring(longestMatch), true));
                    child.setSegment(child.getSegment().substring(longestMatch));
                    curr.getChildren().add(newNode);

                }
                // Every branch here creates a node for the new string, so it was not stored
                // before.
                size++;
                return;
            }
        }
        // An existing node was reached exactly. Counting only if it was not already stored keeps
        // duplicates from growing size.
        if (!curr.isLeaf()) {
            size++;
        }
        curr.setLeaf(true);
        return;
    }

    /**
     * Removes the string from the tree. Returns whether the tree contained the
     * string.
     */
    public boolean remove(String str) {
        return recursiveRemoveAndCoalesce(head, str);
    }

    /**
     * Returns whether the string was stored. On the way back up it prunes and merges nodes so
     * chains of unstored single-child nodes do not remain.
     */
    private boolean recursiveRemoveAndCoalesce(Node curr, String toBeMatched) {

        // base case/reached matching Node
        if (toBeMatched.equals("")) {
            boolean removedAnything = curr.isLeaf();

            curr.setLeaf(false);

            if (removedAnything) {
                size--;
            }
            return removedAnything;
        } else {

            // pursue first child whose segment prefixes the string
            for (Node child : curr.getChildren()) {

                // go to appropriate child node if it exists
                if (!toBeMatched.startsWith(child.getSegment())) {
                    continue;
                }

                // Only the first prefixing child is tried. Siblings never share a first character,
                // so no other could match.
                boolean removedAnything =
                        recursiveRemoveAndCoalesce(child, toBeMatched.substring(child.getSegment().length()));

                // coalesce if subtree has changed
                if (removedAnything && curr != head) {

                    // prune child if child has no children and is not a leaf
                    if (child.getChildren().size() == 0 && !child.isLeaf()) {
                        curr.getChildren().remove(child);
                    }

                    // coalesce self with its single child if self is not a leaf
                    if (curr.getChildren().size() == 1 && !curr.isLeaf()) {
                        // Example: an unstored "a" whose only child is a stored "bc" becomes a
                        // stored "abc" that takes over the children of "bc".
                        Node child1 = curr.getChildren().get(0);
                        curr.setChildren(child1.getChildren());
                        curr.setSegment(curr.getSegment() + child1.getSegment());
                        curr.setLeaf(child1.isLeaf());
                    }
                }

                return removedAnything;
            }
        }

        // No child's segment prefixes the string, so it was not stored.
        return false;
    }

    public boolean hasPrefixInTree(String string) {
        return getMatchingPrefix(string) != null;
    }

    public int getSize() {
        return size;
    }

    /**
     * Returns the length of the longest common prefix; 0 if none.
     *
     * @param str1 string 1
     * @param str2 string 2
     * @return length of longest common prefix
     */
    private int lengthOfLongestCommonPrefix(String str1, String str2) {
        for (int i = 0; i < str1.length() && i < str2.length(); i++) {
            if (str1.charAt(i) != str2.charAt(i)) {
                return i;
            }
        }

        // The loop ran off the shorter string without a mismatch, so the whole shorter one is
        // common: "ab" and "abc" give 2.
        return str1.length() > str2.length() ? str2.length() : str1.length();
    }

    /**
     * A node's segment is the text beyond its parent. add splits an overlapping child instead of
     * adding a second one, so sibling segments never start with the same character and are never
     * empty. As a non-static inner class, each node also refers to its tree, which is Serializable
     * too.
     */
    private class Node implements Serializable {
        private List<Node> children;
        private String segment;
        private boolean isLeaf;

        private static final long serialVersionUID = 5423603872882773775L;

        Node(String segment, boolean isLeaf) {
            this.children = new ArrayList<>();
            this.segment = segment;
            this.isLeaf = isLeaf;
        }

        List<Node> getChildren() {
            return children;
        }

        void setChildren(List<Node> children) {
            this.children = children;
        }

        String getSegment() {
            return segment;
        }

        void setSegment(String segment) {
            this.segment = segment;
        }

        boolean isLeaf() {
            return isLeaf;
        }

        void setLeaf(boolean isLeaf) {
            this.isLeaf = isLeaf;
        }

        /**
         * Hash and equality cover children in list order. Trees holding the same strings added in
         * a different order can differ: "a" then "b" against "b" then "a".
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((children == null) ? 0 : children.hashCode());
            result = prime * result + (isLeaf ? 1231 : 1237);
            result = prime * result + ((segment == null) ? 0 : segment.hashCode());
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
            if (getClass() != obj.getClass()) {
                return false;
            }
            Node other = (Node) obj;
            if (children == null) {
                if (other.children != null) {
                    return false;
                }
            } else if (!children.equals(other.children)) {
                return false;
            }
            if (isLeaf != other.isLeaf) {
                return false;
            }
            if (segment == null) {
                if (other.segment != null) {
                    return false;
                }
            } else if (!segment.equals(other.segment)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Node [children=" + children + ", segment=" + segment + ", isLeaf=" + isLeaf + "]";
        }
    }

    @Override
    public String toString() {
        return "PrefixTree [head=" + head + "]";
    }

    /**
     * Only the node structure is compared; size is not.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((head == null) ? 0 : head.hashCode());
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        PrefixTree other = (PrefixTree) obj;
        if (head == null) {
            if (other.head != null) {
                return false;
            }
        } else if (!head.equals(other.head)) {
            return false;
        }
        return true;
    }

}
