/*
 * Swing browser of a Network, shown as one JTree whose nodes are built lazily. main reads the
 * network file name from an HDR header, loads it into the static net, and then opens the frame,
 * which wraps the root vertex in a tree model. Vertex and edge nodes alternate: expanding a vertex
 * lists its edges, and expanding an edge lists one vertex per output context. Each unexpanded node
 * holds a single text child so the tree shows it as expandable; the will-expand and will-collapse
 * listener swaps real children in and out, so a subtree is rebuilt each time it is opened.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class DisplayTree1 extends JFrame
{

    private static HeaderProperties m_headerProperties;
    public static final String FILE_EXTENSION = "HDR";

	/**
	 * Set in main before the frame is built; the constructor reads net.m_root, so the order
	 * matters.
	 */
	private static Network net;
	
	public DisplayTree1(String s) {
	    super(s);
	    MyTree tree = new MyTree(net.m_root);
	    Container treePane = getContentPane();
	    treePane.setLayout(new GridLayout(1,0));
	    treePane.add(tree);
		
	}
	
	public static void main(String[] args) {	
		String filename;
		if(args.length > 0) {
			filename = args[0];
		} else {
			filename = "./config/CFrame.HDR";
		}
		FileNamesAndDirectories.checkExtensionWithCaseIgnoredAndExitOnError(filename, FILE_EXTENSION);

		FileWithHeaderReader fileWithHeaderReader = new FileWithHeaderReader(filename);
		if(fileWithHeaderReader.wasFileOpenedSuccessfully() && fileWithHeaderReader.wasEndOfHeaderIdentifierFound()){
			m_headerProperties = fileWithHeaderReader.getHeaderProperties();
		} else {
			Print.dialog("Could not read header of file " + filename);
			System.exit(1);
		}

		filename = m_headerProperties.getPropertyAndExitIfKeyNotFound("DisplayTree.NetworkFileName");

		net = new Network(filename, false);

		Print.dialog("There are " + net.m_nvertices + " vertices in Network");
		Print.dialog("There are " + net.m_nedges + " edges in Network");

		if(net.m_shortToInput == null) Print.dialog("There is no short->input!!!");
		if(net.m_shortToOutput == null) Print.dialog("There is no short->output!!!");		
		if(net.m_outputToShort == null) Print.dialog("There is no output->short!!!");
		if(net.m_inputToShort == null) Print.dialog("There is no input->short!!!");

		// Created only after net is loaded, since the constructor builds the tree from it.
		JFrame frame = new DisplayTree1("Tree Display");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {System.exit(0);}
			});
		frame.setSize(new Dimension(600,900));
		frame.setVisible(true);

	}
	private class MyTree extends JPanel {
	    private DefaultTreeModel mutableTree;
	    private JTree finalTree;
	    
	    MyTree(Vertex rootNode) {
	        // The root node's label comes from VertexWrapper.toString, shown as "VERTEX: root".
	        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new VertexWrapper(rootNode,"root"));
	        mutableTree = new DefaultTreeModel(root);
	        finalTree = new JTree(mutableTree);
	        finalTree.setCellRenderer(new CustomRenderer()); // this is what makes sure the arcs appear as file nodes
	        
	        // Placeholder child so the root shows an expand handle; the first expansion replaces
	        // it with the root's edges.
	        root.insert(new DefaultMutableTreeNode("Bogus"),0);
	        finalTree.collapseRow(0);
	        JScrollPane displayPane = new JScrollPane(finalTree);
	        setLayout(new GridLayout(1,0));
	        finalTree.addTreeWillExpandListener(new myTreeWillExpandListener());
	        add(displayPane);
	    }

	    private class myTreeWillExpandListener implements TreeWillExpandListener {
	        public void treeWillExpand(TreeExpansionEvent expansionEvent) {
	        	// children are built lazily when a node is expanded
	        	TreePath path = expansionEvent.getPath(); //path[0] is root, path[1] is the next node
	        	DefaultMutableTreeNode target = (DefaultMutableTreeNode)path.getLastPathComponent();
	        	
	        	// Clearing first and reloading drops the placeholder or children left from an
	        	// earlier expansion, so nodes are never added twice.
	        	target.removeAllChildren();
	        	mutableTree.reload(target);
	        	// An edge node gets one vertex child per output context, labelled
	        	// input:probability/output:score(i:n), e.g. aa:-1.5/w:-2.0(1:2); insertNodeInto
	        	// notifies the model of each insertion.
	        	if (target.getUserObject() instanceof EdgeWrapper)
	        	{
		        	Edge edge = ((EdgeWrapper)target.getUserObject()).e;
					String in = net.getInput(edge.m_input) + ":" + edge.m_fedgeProbability;
					int len = edge.getNumberOfVertices();
					for(int i = 0; i < len; i ++) {
						Edge.OutputContext oc = edge.getOutputContext(i);
						String str = in +"/"+ net.getOutput(oc.m_output) + ":" + oc.m_fscore + "(" + (i + 1) + ":" + len + ")";
						VertexWrapper v = new VertexWrapper(oc.m_vertex,str);
						DefaultMutableTreeNode child = new DefaultMutableTreeNode(v);
						// Every new node starts with a placeholder so it can be expanded in turn.
						child.insert(new DefaultMutableTreeNode("Nothing"),0);
						mutableTree.insertNodeInto(child, target, i);
					}
	        	}
				else
				{
					// Any node that does not hold an edge is treated as a vertex; its edges are
					// inserted straight into the node, after the reload above.
					Vertex ver = ((VertexWrapper)target.getUserObject()).v;
		        	int nedges = ver.getNumberOfEdges();
			        for (int i = 0; i < nedges; i+=1)
			        {
						DefaultMutableTreeNode child = new DefaultMutableTreeNode(new EdgeWrapper(ver.getEdge(i)));
	        			target.insert(child, i);
	        			child.insert(new DefaultMutableTreeNode("Nothing"),0);
					}
				}
	        }
		
	      /**
	       * Collapsing discards the built subtree and leaves one placeholder, so the node stays
	       * expandable and is rebuilt on the next expansion.
	       */
	      public void treeWillCollapse(TreeExpansionEvent expansionEvent) {
	        	// replace the children with a placeholder so the node stays expandable
	        	TreePath path = expansionEvent.getPath(); //path[0] is root, path[1] is the next node
	        	DefaultMutableTreeNode target = (DefaultMutableTreeNode)path.getLastPathComponent();
	        	target.removeAllChildren();
	        	target.insert(new DefaultMutableTreeNode("Nothing"),0);
	        	
	        	mutableTree.reload(target);
			}
	    }
	}

	/**
	 * Holds a vertex with its prebuilt label; toString supplies the text the tree shows.
	 */
	private class VertexWrapper {
		Vertex v;
		String s;
		VertexWrapper(Vertex ver, String str) {
			v = ver;
			s = str;
		}
		public String toString() {
			return "VERTEX: " + s;
		}
	}
	/**
	 * toString builds the label on each call, showing <BACKOFF> for a negative input index, as
	 * DisplayTree does.
	 */
	private class EdgeWrapper {
		Edge e;
		EdgeWrapper(Edge edg) {
			e = edg;
		}
		public String toString() {
	        	String input;
			if(e.m_input >= 0) {
				input = net.getInput(e.m_input);
			} else {
				input = "<BACKOFF>";
			}
			return "ID:" + e.m_nid + " | " + "Phone:" + input + " | " + "Vertices:" + e.getNumberOfVertices() + " | " + "Probability:" + e.m_fedgeProbability;
		}
	}
	/**
	 * Uses the default rendering, then puts a file icon on edge nodes so they are told apart from
	 * vertex nodes.
	 */
	private class CustomRenderer extends DefaultTreeCellRenderer
	{
   		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
   		{
 	       	super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
 	       
 	       	if (((DefaultMutableTreeNode)value).getUserObject() instanceof EdgeWrapper)
	           	setIcon(new MetalIconFactory.FileIcon16());
	           	
 	       	return this;
        	}    
	}
}
