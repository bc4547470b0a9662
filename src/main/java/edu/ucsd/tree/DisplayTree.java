/*
 * Opens a chain of AWT windows for browsing a Network loaded from a file named in an HDR header.
 * main fills the static net, which every window uses for its labels, and shows a frame for the
 * root vertex. Each frame lists the outgoing edges of one vertex, and activating an entry opens
 * one child frame per output context of that edge, linked to the parent through addNextFrame.
 * Closing the root frame ends the process, while closing any other frame hides it and calls
 * chainDispose.
 */
package edu.ucsd.tree;

import edu.ucsd.asr.FileNamesAndDirectories;
import edu.ucsd.asr.FileWithHeaderReader;
import edu.ucsd.asr.HeaderProperties;
import edu.ucsd.asr.Print;
import edu.ucsd.tree.tokens.Edge;
import edu.ucsd.tree.tokens.Vertex;

import java.awt.BorderLayout;
import java.awt.List;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class DisplayTree extends ChainFrame
{

    private static HeaderProperties m_headerProperties;
    public static final String FILE_EXTENSION = "HDR";

	/**
	 * Set only in main; it must be loaded before any DisplayTree is constructed, because labels
	 * are looked up through it.
	 */
	private static Network net;
	/**
	 * Chooses the windowClosing behaviour: true hides the frame and disposes its chain, false
	 * exits; main sets it to false for the root.
	 */
	boolean inWindow = true;
	static final int nFixedWidth = 100;
	static final int nFixedHeight = 200;
	DisplayTree formerDisT, nextDisT;
	
	DisplayTree(Vertex parent, String name){

		super("ID: " + parent.getID() + " " + name);
		setLayout(new BorderLayout(2, 0));

		TextField textField = new TextField(name);
		textField.setEditable(false);
		add("North", textField);

		int nedges = parent.getNumberOfEdges();
		if(nedges != 0) {
			PhList phlist = new PhList(5, parent, this);
			for (int i = 0; i < nedges; i ++ ) {

				Edge e = parent.getEdge(i);
				String input;
				// A negative input index is shown as <BACKOFF> instead of being looked up, e.g. an
				// entry reads 3:aa:2/-1.5 for edge 3 with input aa, 2 vertices and probability
				// -1.5.
				if(e.m_input >= 0){
					input = net.getInput(e.m_input);
				} else {
					input = "<BACKOFF>";
				}
				String in = e.m_nid + ":" + input +":"+ e.getNumberOfVertices() +"/"+ e.m_fedgeProbability;
				phlist.add(in);
			}
			phlist.addActionListener(phlist);
			add("Center", phlist);
		}
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if(inWindow) {
					setVisible(false);
					chainDispose();
				} else {
					System.exit(0);
				}
			}
		});

   	}


	private class PhList extends List implements ActionListener {
		Vertex dParentRoot;
		DisplayTree DisT;

		PhList(int n, Vertex parent, DisplayTree window) {
			super(n);
			dParentRoot = parent;
			DisT = window;
		}

		/**
		 * An AWT List fires this on a double-click or Enter on an item. Children are placed to the
		 * right of this frame by the list's width and stacked down by the list's height plus 20,
		 * so a 150-pixel list puts them at offsets 0, 170 and 340.
		 */
		public void actionPerformed(ActionEvent e) {
			int nIndex = super.getSelectedIndex();
			Point newPoint = new Point(DisT.getLocation().x + getSize().width, DisT.getLocation().y);
			Edge edge = dParentRoot.getEdge(nIndex);
			String in = net.getInput(edge.m_input) + ":" + edge.m_fedgeProbability;
		
			int len = edge.getNumberOfVertices();
			for(int i = 0; i < len; i ++) {
				Edge.OutputContext oc = edge.getOutputContext(i);
				String out = net.getOutput(oc.m_output) + ":" + oc.m_fscore;
				DisplayTree dSon = new DisplayTree(oc.m_vertex, in +"/"+ out + "(" + (i + 1) + ":" + len + ")");
				dSon.setLocation(newPoint.x, newPoint.y + i * (getSize().height + 20));
				DisT.addNextFrame(dSon);
				dSon.setSize(nFixedWidth, nFixedHeight);
				dSon.setVisible(true);
			}
		}
	}

	
	public static void main(String[] args) {	
		String filename;
		if(args.length > 0) {
			filename = args[0];
		} else {
			// Header path used when no argument is given.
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

		// The header must name the network file under this key, otherwise the program exits.
		filename = m_headerProperties.getPropertyAndExitIfKeyNotFound("DisplayTree.NetworkFileName");

		net = new Network(filename, false);

		Print.dialog("There are " + net.m_nvertices + " vertices in Network");
		Print.dialog("There are " + net.m_nedges + " edges in Network");

		if(net.m_shortToInput == null) Print.dialog("There is no short->input!!!");
		if(net.m_shortToOutput == null) Print.dialog("There is no short->output!!!");		
		if(net.m_outputToShort == null) Print.dialog("There is no output->short!!!");
		if(net.m_inputToShort == null) Print.dialog("There is no input->short!!!");

		DisplayTree rootDisplay = new DisplayTree(net.m_root, "root"); //Initial Frame		
		rootDisplay.inWindow = false; //Closing this frame exits the process

		rootDisplay.setSize(nFixedWidth, nFixedHeight);
		rootDisplay.show();

	}

}
