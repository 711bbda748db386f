import Kuka.util;

import com.dassault_systemes.DNBIgpOlpJavaBase.DNBIgpOlpUploaderTools.DNBIgpOlpUploadBaseClass;
import com.dassault_systemes.DNBIgpOlpJavaBase.DNBIgpOlpUploaderTools.DNBIgpOlpUploadEnumeratedTypes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class MotomanUploader extends DNBIgpOlpUploadBaseClass
{
	private static final int JOINT = 1; // value of m_targetType after a ///PULSE line
	private static final int CARTESIAN = 2; // value of m_targetType after a ///RECTAN line
	
	private static final int NumOfTools = 25;// size of the tool name table
	private static final int NumOfObjectProfiles = 26;// size of the user frame name table

	private static final String VERSION = "Example Corp. Motoman MRC Inform II Uploader Version 5 Release 19 SP4.\n";
	private static final String COPYRIGHT = "Copyright Example Corp. 1986-2008, All Rights Reserved.\n";
	
	private int m_targetType = 0;
	
	private int m_numCStatements = 0;
	// number of robot axes, rail axes, tool axes, workpiece positioner axes and Degree of Freedom
	private int m_numRobotAxes;
	private int m_numAuxAxes;	
	private int m_numExtAxes;	
	private int m_numWorkAxes;
	private int m_numDOF;
	// counters to name activities of specific type if no line comments were given:
	private int m_commentCounter = 1;
	private int m_rbtLangCounter = 1;
	private int m_delayCounter = 1;
	private int m_moveCounter = 1;
	private int m_spotWeldCounter = 1;
	private int m_spotDryCounter = 1;
	private int m_spotPickCounter = 1;	
	private int m_spotPlaceCounter = 1;	
	private int programCallCount = 0;
	private int robotCallNumber = 1;
	private int commentCount = 0;	
	private int jobCount = 0 ;
	private int arcStartCount = 1;
	private int arcEndCount = 1;
	// declarations for tool names and tool and uframe profile files
	private static boolean toolFileExists;
	private static boolean uframeFileExists;
	private int NumCircularMoves;	// 0 = not part of a circular path, 1 = first, 2 = via
	private boolean EndOfArmToolingFirst;
	public MotomanUploader(String[] theArgs) throws ParserConfigurationException
	{
		super(theArgs); 
		// tab-separated lists of tool names, home names and user frame names
		// The first element of the mounted tool list is the mounted tool
		String[] toolNames; 
		String[] homeNames;
		String[] uframeNames;
		// Positional arguments: index 6 holds the mounted tool, 7 the tool names, 9 the home names
		// and 11 the user frame names, each list tab-separated.
		m_mountedTool = theArgs[6];
		mountedTools = new ArrayList(1);
		// Slot 0 of mountedTools is always the mounted tool; "Tool.n" parameters below fill slots
		// from n upward.
		mountedTools.add(0,m_mountedTool);
		toolNames = theArgs[7].split("[\\t]+");
		homeNames = theArgs[9].split("[\\t]+");
		uframeNames = theArgs[11].split("[\\t]+");
		
		m_numRobotAxes = super.getNumberOfRobotAxes();
		m_numAuxAxes = super.getNumberOfRailAuxiliaryAxes();
		
		m_numExtAxes = super.getNumberOfToolAuxiliaryAxes();
		m_numWorkAxes = super.getNumberOfWorkpiecePositionerAuxiliaryAxes();
		
		m_numDOF = m_numRobotAxes+m_numAuxAxes+m_numExtAxes+m_numWorkAxes;
		// One mapping entry per rail axis and per tool-or-positioner axis, holding 1-based overall
		// axis numbers.
		m_bcAxisMapping = new int[m_numAuxAxes];
		m_ecAxisMapping = new int[m_numExtAxes+m_numWorkAxes];
		
		m_resolution = new double[m_numDOF];
		m_zeroOffset = new double[m_numDOF];
		

		m_currentTagPoint = "";
		m_currentToolNumber = 0;
		m_currentUframeNumber = 0;
		m_keywords = new Pattern[300];		
	    // The length of m_axisTypes follows the base class, not m_numDOF.
	    m_axisTypes = super.getAxisTypes();
	    m_listOfRobotTargets = new ArrayList(5);
	    m_listOfAuxTargets = new ArrayList(2);
	    m_listOfExtTargets = new ArrayList(2);
	    m_listOfSpeedValues = new ArrayList(5);
	    m_listOfAccuracyValues = new ArrayList(3);
	    alTargetAttr	 = new ArrayList();
	    m_targetAttr	 = new Hashtable();
	    m_targetTypes = new Hashtable();
	    m_targetTypesAux = new Hashtable();
	    m_targetTypesExt = new Hashtable();
	    m_cfgTurns = new ArrayList(5);
	    p_cfgTurns = new ArrayList(5);
	    m_targetTools = new Hashtable();
	    m_targetUframes = new Hashtable();
	    m_tagNames = new Hashtable();
	    m_toolNumberMapping = new Hashtable();
		m_uframeNumberMapping = new Hashtable();
	    
	    p_listOfRobotTargets = new ArrayList(5);
	    p_listOfAuxTargets = new ArrayList(2);
	    p_listOfExtTargets = new ArrayList(2);
	    p_targetAttr	 = new Hashtable();
	    p_targetTypes = new Hashtable();
	    p_targetTypesAux = new Hashtable();
	    p_targetTypesExt = new Hashtable();
	    p_targetTools = new Hashtable();
	    p_targetUframes = new Hashtable();
	    p_tagNames = new Hashtable();

		weldHome = "Home_1";
		closeHome= "Home_2";
		openHome = "Home_3";

		programCallNames= new ArrayList(1);
		commentLines = new ArrayList(2);
		inputNameNum = new ArrayList(1);
		outputNameNum = new ArrayList(1);

		kku= new util();
		
		m_xmlDoc = super.getDOMDocument();
	    m_toolProfileNames = new String[NumOfTools];
	    // Only the first NumOfTools names are kept; with fewer names the remaining slots stay
	    // null.
	    for (int nTools=0; nTools< NumOfTools;nTools++)
    	{
    		if (nTools<toolNames.length)  
    		    m_toolProfileNames[nTools] = toolNames[nTools];
    	}
	    m_uframeProfileNames = new String[NumOfObjectProfiles];
	    // Same rule for user frames: at most NumOfObjectProfiles names, missing slots stay null.
	    for (int nObjProfiles=0; nObjProfiles<NumOfObjectProfiles; nObjProfiles++)
    	{
	    	if (nObjProfiles<uframeNames.length)
	    		m_uframeProfileNames[nObjProfiles] =uframeNames[nObjProfiles];  
    	}
	    // Initializations for all flags that will signal a change in value		
	    toolFileExists = false;
	    uframeFileExists = false;
	    NumCircularMoves = 0;
	    EndOfArmToolingFirst = true;	// tooling axes come before workpiece positioner axes
	    m_commentWaitSignal = true;
	    	    
	    int i;

		for ( i= 0; i < m_numAuxAxes; i++)
		{
			// Rail axes default to the numbers right after the robot axes, e.g. 6 robot axes and 2
			// rail axes give BC1 = 7 and BC2 = 8.
			m_bcAxisMapping[i] = i+ m_numRobotAxes+ 1;
			
		}
		for ( i= 0; i < m_numExtAxes+ m_numWorkAxes; i++)
		{
			// Tool and positioner axes follow the rail axes, e.g. 6 robot, 1 rail and 2 external
			// axes give EC1 = 8 and EC2 = 9.
			m_ecAxisMapping[i] = i+ m_numRobotAxes + m_numAuxAxes+ 1;
		}
		
		for (i=0; i< m_resolution.length; i++)
		{
			// NaN marks an axis with no PulseValue given, so a real value of 0 can still be told
			// apart.
			m_resolution[i] = Double.NaN;
		}	
		
		for (i=0; i< m_resolution.length; i++)
		{
			// NaN likewise marks an axis with no ZeroValue given.
			m_zeroOffset[i] = Double.NaN;
		}	
		
		// get home positions
	    if (homeNames.length>0)
	    {
	    	// Each home name is taken only if it was passed; otherwise the Home_1, Home_2 or
	    	// Home_3 default set above stays.
	    	weldHome = homeNames[0];
	    }
	    if (homeNames.length>1)
	    {
	    	closeHome = homeNames[1];
	    }
	    if (homeNames.length>2)
	    {
	    	openHome = homeNames[2];
	    }
	    	
	    
	    /* Get the parameter data that was passed in as the Hashtable and read it into data members.
		Parameters that fail to parse are ignored. */
		Hashtable theParameterData = super.getParameterData();
		Enumeration theKeys = theParameterData.keys();
		Enumeration theValues = theParameterData.elements();
		// keys() and elements() of the same unchanged Hashtable are walked in step, so each value
		// belongs to the key read in the same pass.
		while(theKeys.hasMoreElements() && theValues.hasMoreElements())
		{
			String theKeyString = theKeys.nextElement().toString();
			String theValueString = theValues.nextElement().toString();
			// A key with no dot gives indexDEC = -1 and an empty prefix, so only the whole-key
			// tests further down can match it.
			int indexDEC = theKeyString.indexOf('.');
			String keyPrefix = theKeyString.substring(0, indexDEC+1);
			try
			{ 
				if (keyPrefix.equalsIgnoreCase("PulseValue."))
				{
    				int nAxisNum = Integer.parseInt(theKeyString.substring(indexDEC+1));
    				// Axis numbers in the keys are 1-based, so "PulseValue.1" fills
    				// m_resolution[0]; a number outside 1..m_numDOF throws and is dropped by the
    				// catch below.
    				m_resolution[nAxisNum-1] = Double.parseDouble(theValueString);
				}
				else if (keyPrefix.equalsIgnoreCase("ZeroValue."))
				{
    				int nAxisNum = Integer.parseInt(theKeyString.substring(indexDEC+1));
    				m_zeroOffset[nAxisNum-1] = Double.parseDouble(theValueString);
				}
				else if (keyPrefix.equalsIgnoreCase("BC."))
				{
					int nBCNum = Integer.parseInt(theKeyString.substring(indexDEC+1));
					m_bcAxisMapping[nBCNum-1] = Integer.parseInt(theValueString);
				}
				else if (keyPrefix.equalsIgnoreCase("EC."))
				{
					int nECNum = Integer.parseInt(theKeyString.substring(indexDEC+1));
					m_ecAxisMapping[nECNum-1] = Integer.parseInt(theValueString);
				}
				else if (theKeyString.equalsIgnoreCase("EndOfArmToolingFirst"))
				{
					EndOfArmToolingFirst = Boolean.valueOf(theValueString).booleanValue();
				}
				else if (keyPrefix.equalsIgnoreCase("Tool."))
				{
					int nToolIndex = Integer.parseInt(theKeyString.substring(indexDEC+1)); 
					// A slot that already exists, including slot 0, is overwritten.
					if (mountedTools.size()>nToolIndex)
					{
						mountedTools.set(nToolIndex,theValueString);
					}
					else
					{	
						// append nulls to the array list until the ToolIndex slot is available
						int j =mountedTools.size();
						// Example: with size 1 and "Tool.3", nulls go into slots 1 and 2 and the
						// name into slot 3, so the list index always equals the tool index.
						for (; j<nToolIndex; j++)
						   mountedTools.add(j, null);
						mountedTools.add(nToolIndex,theValueString);
					}

				}
				// Tool profiles will be used if the TOOL.CND Tool file is not available but
				// these profile-to-name conversions were provided
				else if (keyPrefix.equalsIgnoreCase("ToolProfile."))
				{
					String strToolNum = theKeyString.substring(indexDEC+1); 
					m_toolNumberMapping.put(strToolNum, theValueString);
				}
				else if (keyPrefix.equalsIgnoreCase("ObjectProfile."))
				{
					String strObjectNum = theKeyString.substring(indexDEC+1); 
					m_uframeNumberMapping.put(strObjectNum, theValueString);
				}
				
				else if (theKeyString.equalsIgnoreCase("ProgramFileEncoding"))
				{
					prgFileEncoding = theValueString;
				}
				else if (theKeyString.equalsIgnoreCase("OLPStyle"))
				{
					uploadStyle = theValueString;
				}
				// position level mode; a value of 8 halves the accuracy zones
				else if (theKeyString.equalsIgnoreCase("XRCPositionLevel"))
				{
					// Stays -1 unless the parameter is given.
					xrc_pl = Integer.parseInt(theValueString);
				}
				else if (theKeyString.equalsIgnoreCase("CommentWaitSignal"))
				{
					if (theValueString.equalsIgnoreCase("False"))
					{
						// Any value other than "False" leaves the default true in place.
						m_commentWaitSignal = false;
					}
				}
				else if (theKeyString.equalsIgnoreCase("IOName"))
				{
					// a trailing "[]" leaves "Name[" so that outputs are written as "Name[n]"
					if (theValueString.endsWith("[]"))
					{
						// "DO[]" becomes "DO[" because only the final ']' is cut.
						ioName = theValueString.substring(0,theValueString.lastIndexOf(']'));
					}
					else
					{
						ioName = theValueString;
					}
				}
			} //try
			catch (Throwable theException)
			{
			} // exception
		} // while hasMoreElements 

		// initialize regular expressions (m_keywords[]) used to match input lines
		// to keywords taken from the Motoman program (.jbi) file
		for (i = 0; i < m_keywords.length; i++)
		{
			// Every slot gets a pattern first so the matching loop can call matcher() on all 300
			// slots, including indices never assigned below.
			m_keywords[i] = Pattern.compile("dontMatchNothing", Pattern.CASE_INSENSITIVE);
		}

		// common Patterns for mapping Motoman keywords to Java regular expressions:
		// timer value, e.g. TIMER T=2.3
		String PatternTIMER = "\\s+T\\s*=\\s*(\\d+)?(\\.(\\d+)?)?";
		// #(2) in Motoman syntax
		String PatternNumber = "#\\s*\\(\\s*(\\d+)\\s*\\)\\s*";
		// IN#(5)=ON in Motoman syntax
		String PatternIN = "\\s+IN" + PatternNumber + "=\\s*(ON|OFF)";
		// =2 in Motoman syntax
		String PatternEqualNumber = "\\s*=\\s*(\\d+)\\s*";
		// Both the '=' and the number are optional here, so this part can match an empty string.
		String PatternQuestionWEqualNumber = "\\s*=?\\s*(\\d+)?\\s*";
		String PatternGUN = "\\s*GUN" + PatternNumber + "PRESS" + PatternNumber + 
			"WTM" + PatternEqualNumber + "WST" + PatternEqualNumber;
		
		// position count header, i.e. ///NPOS 2,0,0,0,0,0	
		m_keywords[0] = Pattern.compile("^///\\s*NPOS", Pattern.CASE_INSENSITIVE);
		// PULSE (angle joint), i.e. ///PULSE
		m_keywords[1] = Pattern.compile("^///\\s*PULSE\\s*$", Pattern.CASE_INSENSITIVE);
		// RECTAN (cartesian) definition, i.e. ///RECTAN
		m_keywords[2] = Pattern.compile("^///\\s*RECTAN\\s*", Pattern.CASE_INSENSITIVE);
		// Robot target definition, i.e. C00000= 6.99E+002, 6.00E+001,...
		m_keywords[3] = Pattern.compile("^C[0-9]+", Pattern.CASE_INSENSITIVE);
		// BC (rail axis target) definition, i.e. BC000=   3250
		m_keywords[4] = Pattern.compile("^BC[0-9]+", Pattern.CASE_INSENSITIVE);
		// move statement, i.e. MOVJ C00001 VJ=50.00
		m_keywords[5] = Pattern.compile("^[SM]*OV[LJC]", Pattern.CASE_INSENSITIVE);
		// TIMER statement, i.e. TIMER   T=1.60
		m_keywords[6] = Pattern.compile("^TIMER" + PatternTIMER, Pattern.CASE_INSENSITIVE);
		// tag label for the next target
		m_keywords[7] = Pattern.compile("^'TAG", Pattern.CASE_INSENSITIVE);
		// EC (external axis target) definition, i.e. EC000=   3250
		m_keywords[8] = Pattern.compile("^EC[0-9]+", Pattern.CASE_INSENSITIVE);
		// Turn on/off an output statement, DOUT OT#(2) ON
		m_keywords[9] = Pattern.compile("^DOUT\\s+OT" + PatternNumber + "(ON|OFF)", Pattern.CASE_INSENSITIVE);
		// Pulse an output statement, PULSE OT#(2)
		m_keywords[10] = Pattern.compile("^PULSE\\s+OT" + PatternNumber + "(" + PatternTIMER + ")?", Pattern.CASE_INSENSITIVE);
		// WAIT an input statement, WAIT IN#(1)=ON
		m_keywords[11] = Pattern.compile("^WAIT" + PatternIN + "(" + PatternTIMER + ")?",	Pattern.CASE_INSENSITIVE);
		// Assign a tool number to all subsequent targets of this program, ///TOOL 2
		m_keywords[12] =Pattern.compile("^///\\s*TOOL\\s*([0-9]+)\\s*$", Pattern.CASE_INSENSITIVE);
		// job name line, //NAME
		m_keywords[13] =Pattern.compile("^//\\s*NAME", Pattern.CASE_INSENSITIVE);
		// MRC Spot Weld statement, SVSPOT GUN#(6)PRESS#(8)WTM=7WST=5
		m_keywords[14] = Pattern.compile("^SVSPOT" + PatternGUN, Pattern.CASE_INSENSITIVE);
		// MRC Spot Dry statement: SVGUNCL GUN#(6)PRESSCL#(8)
		m_keywords[15] = Pattern.compile("^SVGUNCL\\s*GUN" + PatternNumber + "PRESSCL"+PatternNumber,	Pattern.CASE_INSENSITIVE);
		// Comment Line
		m_keywords[16] = Pattern.compile("^'\\s*", Pattern.CASE_INSENSITIVE);
		
		// NOP, END, /JOB, //POS and //INST are matched only so they are not recorded as unknown
		// lines.
		m_keywords[17] = Pattern.compile("^NOP\\s*$", Pattern.CASE_INSENSITIVE);
		m_keywords[18] = Pattern.compile("^END\\s*$", Pattern.CASE_INSENSITIVE);
		m_keywords[19] = Pattern.compile("^/JOB\\s*$", Pattern.CASE_INSENSITIVE);
		m_keywords[20] = Pattern.compile("^//POS\\s*$", Pattern.CASE_INSENSITIVE);
		m_keywords[21] = Pattern.compile("^//INST\\s*$", Pattern.CASE_INSENSITIVE);
		m_keywords[22] = Pattern.compile("^///DATE\\s*", Pattern.CASE_INSENSITIVE);
		m_keywords[23] = Pattern.compile("^///ATTR\\s*", Pattern.CASE_INSENSITIVE);
		m_keywords[24] = Pattern.compile("^///GROUP", Pattern.CASE_INSENSITIVE);
		m_keywords[25] = Pattern.compile("^///POSTYPE\\s+(PULSE|BASE|ROBOT|USER)", Pattern.CASE_INSENSITIVE);
		
		m_keywords[26] = Pattern.compile("^GUNCHG\\s*GUN"  + PatternNumber+ "PICK", Pattern.CASE_INSENSITIVE);
		m_keywords[27] = Pattern.compile("^GUNCHG\\s*GUN"  + PatternNumber +"PLACE", Pattern.CASE_INSENSITIVE);
		// call of another job
		m_keywords[28] = Pattern.compile("^CALL\\s+JOB:", Pattern.CASE_INSENSITIVE);
		// arc welding start and end statements
		m_keywords[31] = Pattern.compile("^ARCON\\s+AC=", Pattern.CASE_INSENSITIVE);
		m_keywords[32] = Pattern.compile("^ARCON\\s+ASF#\\(\\d+\\)", Pattern.CASE_INSENSITIVE);
		m_keywords[33] = Pattern.compile("^ARCOF\\s+AC=", Pattern.CASE_INSENSITIVE);
		m_keywords[34] = Pattern.compile("^ARCOF\\s+AEF#\\(\\d+\\)", Pattern.CASE_INSENSITIVE);
		// P (position variable), BP and EX definitions
		m_keywords[35] = Pattern.compile("^P[0-9]+", Pattern.CASE_INSENSITIVE);
		m_keywords[36] = Pattern.compile("^BP[0-9]+", Pattern.CASE_INSENSITIVE);
		m_keywords[37] = Pattern.compile("^EX[0-9]+", Pattern.CASE_INSENSITIVE);		
		m_keywords[38] = Pattern.compile("^///COMM\\s*", Pattern.CASE_INSENSITIVE);
		
		// spot weld parameters on a move line
		m_keywords[39] = Pattern.compile("(PLIN)?" + PatternQuestionWEqualNumber + 
						"(PLOUT)?" +  PatternQuestionWEqualNumber +
						"CLF" + PatternNumber + PatternGUN +
						"(WGO)?"+ PatternQuestionWEqualNumber, Pattern.CASE_INSENSITIVE);

		
		// limit attribute line, stored with the next target
		m_keywords[40] =Pattern.compile("^///LIMIT\\s*", Pattern.CASE_INSENSITIVE);
		
		// search for ///RCONF arm,L,B,T,U,R like ///RCONF 0,2,1,0,0,0
		m_keywords[41] = Pattern.compile("///RCONF\\s+(\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d+),\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
		 
		// assign/reassign a user frame number to process all targets, ///USER 1
		m_keywords[42] =Pattern.compile("^///USER\\s+(\\d+)", Pattern.CASE_INSENSITIVE);		
		// frame line, kept as a comment
		m_keywords[43] =Pattern.compile("^////FRAME\\s+", Pattern.CASE_INSENSITIVE);
		// synchronization statement, e.g. TSYNC 1 SNUM=2
		m_keywords[44] =Pattern.compile("^TSYNC\\s*([0-9]*)\\s*SNUM\\s*=\\s*([0-9]*)", Pattern.CASE_INSENSITIVE);
		// reference point move, e.g. REFP0001
		m_keywords[45] =Pattern.compile("^REFP", Pattern.CASE_INSENSITIVE);		

	}
	// end m_keywords initialization
	
	private String weldHome = "Home_1";
	private String closeHome = "Home_2";
	private String openHome = "Home_3";
	private Document m_xmlDoc;
	private String m_currentTagPoint;
	private int m_currentToolNumber;
	private int m_currentUframeNumber;
	private int xrc_pl = -1;
	/** Name of the spot weld gun currently mounted on the robot */
	private String m_mountedTool;
	private ArrayList mountedTools;
	
	private Pattern m_keywords[];
	
	// labels for arc welding conditions:
	private String arcStartCond[] = {"Current", "Voltage", "Timer", "Speed", "Retry"};
	private String arcEndCond[] = {"Current", "Voltage", "Timer", "AntStk"};
	
	private String m_axisTypes[];// stores either "Rotational" or "Translational" for each axis
	private String m_toolProfileNames[]; 
	private String m_uframeProfileNames[];
	private int m_bcAxisMapping[];
	private int m_ecAxisMapping[];
	private double m_resolution[];
	private double m_zeroOffset[];
	private double dCloseJ = Double.NaN;
	
	private boolean m_commentWaitSignal;
	
	private String m_accuracyProfileName = "PL=0";
	// value and name of the last speed profile, kept by moves that name none
	private String[] m_lastSpeed = {"%50.0", "VJ=50"};
	// names of cartesian values: targets, tool and object frame profiles
	private static final String[] XYZ = {"X", "Y", "Z", "Rx", "Ry", "Rz"};
	private String ioName = "DO[";
	
	// The following arraylists store targets Cxxxx when going through the file once
	private ArrayList m_listOfRobotTargets;
	private ArrayList m_listOfAuxTargets;
	private ArrayList m_listOfExtTargets;
	private ArrayList m_listOfSpeedValues;
	private ArrayList m_listOfAccuracyValues;
	//For the call program
	private ArrayList programCallNames;
	//Comment lines collected until they are attached to the next activity
	private ArrayList commentLines;
	private ArrayList inputNameNum;
	private ArrayList outputNameNum;

	
	private int lastCnum=0;
    private int lastPnum=0;
	private int iDigit = 0;
	
	// for persistent attributes for each target
	private ArrayList alTargetAttr;
	private Hashtable m_targetAttr;	

	// stores target type (JOINT or CARTESIAN) for each Cxxxx target
	private Hashtable m_targetTypes;
	private Hashtable m_targetTypesAux;
	private Hashtable m_targetTypesExt;	
	private Hashtable m_targetTools;
	private Hashtable m_targetUframes;
	private Hashtable m_tagNames;
	private Hashtable m_toolNumberMapping;
	private Hashtable m_uframeNumberMapping;
	private ArrayList p_listOfRobotTargets;
	private ArrayList p_listOfAuxTargets;
	private ArrayList p_listOfExtTargets;

	private Hashtable p_targetAttr;		
	private Hashtable p_targetTypes;
	private Hashtable p_targetTypesAux;
	private Hashtable p_targetTypesExt;	
	private Hashtable p_targetTools;
	private Hashtable p_targetUframes;
	private Hashtable p_tagNames;
	
	private String prgFileEncoding = "US-ASCII";
	private String uploadStyle = "General";
	private util kku;
	/**
	 * Static and opened in main(); the processing methods write to it, so they must run between
	 * its opening and closing.
	 */
	private static BufferedWriter bw; // for writing out any error messages to the log file
	/**
	 * Five configuration entries, all "0" until an RCONF line is read.
	 */
	private String[] saCfgTurns = {"0","0","0","0","0"}; // Config, turns and UF/Tool
	private ArrayList m_cfgTurns;
	private ArrayList p_cfgTurns;

	public static void main(String[] args) throws SAXException,
			ParserConfigurationException, TransformerConfigurationException,
			NumberFormatException, StringIndexOutOfBoundsException
	{
		// create uploader object
		MotomanUploader uploader = new MotomanUploader(args);
		// input parameter names
		String[] robotCallProgramFullPathNames = null;

		// The list of called programs is optional; a missing or blank argument 12 leaves it null.
		if (args.length > 12 && args[12].trim().length() > 0) {
			robotCallProgramFullPathNames = args[12].split("[\\t]+");
		}
		// Create an accuracy profile	
		uploader.createAccuracyProfile("0", "PL=0");
		String programFullPathName = uploader.getPathToRobotProgramFile();
		File filePath = new File(programFullPathName);
		String parentFile = filePath.getParent();
		// parentFile ends in a separator so file names can simply be appended.
		parentFile += File.separator;	
		String programFileName = filePath.getName();
		String pathToErrorLogFile = uploader.getPathToErrorLogFile();

		int errorCode;
		// Writing the logfile
		try {
			bw = new BufferedWriter(new FileWriter(
					pathToErrorLogFile, false));

			// Begin the error log file.
			bw.write(VERSION);
			bw.write(COPYRIGHT);
		
			// if this run-time directory contains the file TOOL.CND (Tool information parameters),
			// read the tool profiles and names from it
			File toolCndFile = new File(parentFile+"TOOL.CND");
		    // TOOL.CND and UFRAME.CND are read only from the directory of the main program.
		    if (toolCndFile.exists())
	    	{
		    	bw.write("\nTool file TOOL.CND found.\n");
		    	uploader.processToolFile(toolCndFile);
		    	// Set only after the file was read; the flag is static and shared by all jobs of
		    	// this run.
		    	toolFileExists = true;
		    }
			// if the same run-time directory contains the file UFRAME.CND (User frame information parameters),
			// read the object frame profiles and names from it
		    File uframeCndFile = new File(parentFile+"UFRAME.CND");
			if (uframeCndFile.exists())
	    	{
		    	bw.write("\nUFrame file UFRAME.CND found.\n");
		    	uploader.processUframeFile(uframeCndFile);
		    	uframeFileExists = true;
		    }
		    // Start processing all the jbi files including the call program
			errorCode = uploader.processRobotProgram(programFullPathName);

			File tempFile=null;
			
			 if (robotCallProgramFullPathNames != null) {
				 for (int nCall = 0; nCall < robotCallProgramFullPathNames.length; nCall++) {
					 tempFile = new File(robotCallProgramFullPathNames[nCall]);
					 uploader.addProgramCall(tempFile.getName());
				 }
			}
			if (errorCode == 0) {
				for (int k=0; k<uploader.programCallCount; k++) {
					String programCallName= (String)uploader.programCallNames.get(k);
					// The main program was parsed already, so a call back to it is skipped; the
					// other jobs are parsed only if the main one succeeded.
					if (!programCallName.equalsIgnoreCase(programFileName))
						errorCode |= uploader.processRobotProgram(parentFile+programCallName);
				}
			}

			if (errorCode == 0)
			{
				bw.write("\nRobot program upload successful.\n");
			}
			else
			{
				bw.write("\nERROR-Robot program upload failed.\n");
			}

			bw.flush();
			bw.close();
		} catch (IOException ioe) {
			// The log can't be written, so the error goes to the console and the writer is closed.
			System.err.println("ERROR: " + ioe.getMessage());
			try {
				if (bw != null) bw.close();
			} catch (IOException newIOE) {
				; // not much to do if we can't write to file here.
			}
		}
		
        // If no speed profile was created, this creates a default one
		Element motionProfileListElement = uploader.getMotionProfileListElement();
		// Runs after all jobs are parsed, so a default speed profile is made only when no job
		// created one.
		if (!motionProfileListElement.hasChildNodes())
		{
			uploader.createSpeedProfile("%50.0", "VJ=50");
		}

		// Write out the upload result to the XML file
		try {
			uploader.writeXMLStreamToFile();
		} catch (IOException | TransformerException e) {
			System.err.println("ERROR: " + e.getMessage());
		}
	}

	// Inserts s into the list of numeric strings in ascending order, skipping duplicates
	private void addToArrayList(ArrayList a, String s) {
		// Duplicates are dropped, so the list holds each number once.
		if (a.indexOf(s) >= 0) {
			return;
		}
		int i = 0;
		int j = a.size();
		if (j == 0) {
			a.add(i, s);
			return;
		}
		while (true) {
			// Items are compared as integers, so every item and s must parse as int or a
			// NumberFormatException is thrown. Example: [2, 5, 9] plus "7" puts 7 at index 2.
			if (Integer.parseInt((String) a.get(i)) > Integer.parseInt(s)) {
				a.add(i, s);
				break;
			}
			// s is larger than every item, so it is appended.
			if (i + 1 == j) {
				a.add(j, s);
				break;
			}
			i++;
		}
	}	

	// processRobotProgram(): This simply opens the JBI robot program stored in
	// programFullPathName and invokes processRobotProgramLines(), passing it
	// as a BufferedReader.
	// Returns: 0 if successful, 1 if the file can't be read or
	// processRobotProgramLines returns an error.
	private int processRobotProgram(String programFullPathName)
	{
		// The reader is closed on every path, also when parsing ends with an error.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(programFullPathName), prgFileEncoding))) {
			return processRobotProgramLines(br);
		} catch (IOException ioe) { // in case we can't find the file at all
			try {
				bw.write("ERROR: " + ioe.getMessage() + "\n");
			} catch (IOException newIOE) {
				; // not much to do if we can't write to file here.
			}
			return 1;
		}
	}
	

	// processRobotProgramLines(): This parses the JBI robot program file
	// passed here as a BufferedReader, pl.
	// It loops through the file and calls the appropriate token
	// handling methods, processXxxxxxStatement(), for tokens matching
	// regular expressions declared for the keywords[] array in the MotomanUploader
	// constructor. It returns 0 if successful, 1 on a fatal error; e.g. Motoman
	// Spot Weld encountered but too few external axes configured.
	private int processRobotProgramLines(BufferedReader pl) {
		String line;
		Matcher match;
		// Stays null until a //NAME line creates the activity list, so statements before it get a
		// null list.
		Element activityList = null;
		super.getResourceElement();
		try {											
			while ((line = pl.readLine()) != null) {
				// Blank lines are skipped so they are never recorded as unknown lines.
				if (line.equals("")) {
				           continue;
				}				

				for (int i = 0; i < m_keywords.length; i++) {
					match = m_keywords[i].matcher(line);
					if (match.find()) {
						switch (i) {
						case 0:
							// NPOS definition
							processNposStatement(line);
							break;
						case 1: // PULSE definition - for now just set to
								// appropriate target type.
							m_targetType = JOINT;
							break;
						case 2: // RECTAN definition - for now just set to
								// appropriate target type.
							m_targetType = CARTESIAN;
							break;
						case 3:// C00000 definition -- process now.
							// Worked out once per run: "C00000= ..." gives "C00000", then "00000",
							// so iDigit = 5.
							if (iDigit == 0) {
								// number of digits used for position variables
								iDigit = line.split("[=, \\t]+")[0].substring(1)
										.trim().length();
								addAttribute(activityList, "PosVarDigits",
										String.valueOf(iDigit));
							}
							processCStatement(line);
							break;
						case 4:// BC00000 definition -- process now.
						case 8: // EC00000 definition -- process now
							processBCorECStatement(line, i);
							break;
						case 5:// Moves statements --> activity.
							// A non-zero return means the move was not uploaded, so its text is
							// kept.
							if (0 != processMOVStatement(line, activityList))
							// a move that can't be uploaded is kept as a comment
								processComment(line, activityList, "Robot Language");
							break;
						case 6:// timer statements --> delay activity
							processTimerStatement(line, activityList);
							break;
						case 7: // tag statement --> temporarily buffered
							processTagStatement(line);
							break;
						case 9: // DOUT #() statements --> setIO activity.
							processDOUTStatement(line, match, activityList, "0");
							break;
						case 10: // Pulse #() statements --> setIO activity.
							processPULSEStatement(line, match, activityList);
							break;
						case 11: // WAIT IN#()=ON Statements --> wait Activity
							processWAITStatement(line, match, activityList);
							break;
						case 12:
							m_currentToolNumber = Integer.parseInt(match.group(1));
							break;
						case 13: // NAME, the job name
							activityList = processNAMEStatement(line);
							break;
						case 14:// spot Weld: SVSPOT GUN#(0)PRESS#(0)WTM= 7WST= 6
							int nEndOfArmTooling = 0;
							if (EndOfArmToolingFirst)
							{
								nEndOfArmTooling = 0;
							}
							else
							{
								nEndOfArmTooling = m_numWorkAxes;
							}
							// fails with ArrayIndexOutOfBoundsException if the tool axes are missing
							for (int k=0; k < m_numExtAxes; k++)
							{
								// nEndOfArmTooling skips the positioner axes when they come before
								// the tooling axes.
								String  axisType = m_axisTypes[m_numRobotAxes+k+nEndOfArmTooling];
							}
							processSpotWeldStatement(line, match, activityList);
							break;
						case 15:// spot Dry SVGUNCL GUN#(0)PRESSCL#(0)
							nEndOfArmTooling = 0;
							if (EndOfArmToolingFirst)
							{
								nEndOfArmTooling = 0;
							}
							else
							{
								nEndOfArmTooling = m_numWorkAxes;
							}
							for (int k=0; k < m_numExtAxes; k++)
							{
								String  axisType = m_axisTypes[m_numRobotAxes+k+nEndOfArmTooling];
							}
							processSpotDryStatement(line, match, activityList);
							break;
						case 16: // Comment
							processComment(line, activityList, "Comment");
							break;
						case 17: // NOP
							// -1 marks that the last C or P target has already been given its POST
							// attribute, so NOP does it only once.
							if (lastCnum >= 0) {
								setTargetAttr(lastCnum, "C", "POST");
								lastCnum = -1;
							}
							if (lastPnum >= 0) {
								setTargetAttr(lastPnum, "P", "POST");
								lastPnum = -1;
							}
							
							addAttributeList(activityList, "Pre");
							break;
						case 18: // END
							addAttributeList(activityList, "Post");
							break;
						case 23: // ATTR
						case 24: // GROUP
						case 38: // COMM
						case 43: // FRAME
							 // The line is kept in commentLines and written out later by
							 // addAttributeList.
							 commentLines.add(commentCount,"Robot Language:" + line);
							 commentCount++;
							break;
						case 25: // POSTYPE
							if (match.group(1).equalsIgnoreCase("ROBOT"))
								m_currentUframeNumber = 0;
							if (match.group(1).equalsIgnoreCase("BASE"))
								m_currentUframeNumber = 1;
							break;
						case 26://GUN#(0)PICK
							processSpotToolPickStatement(line, match, activityList);
							break;
						case 27://GUN#(0)PLACE
							processSpotToolPlaceStatement(line,match,activityList);
						    break;
						case 28://CALL
							processCallJobStatement(line, activityList);
							break;
						case 31: // ARC ON Welding
						case 32:
							processArcOn(line, activityList);
							break;
						case 33: // ARC OFF Welding
						case 34:
							processArcOff(line, activityList);
							break;
						case 35: // P definition
							processPStatement(line);
							break;
						case 36: // BP definition
						case 37: // EX definition
							processBPorEXStatement(line,i);
							break;
						case 39:// move with spot weld parameters
							// Here the move is handled even when processMOVStatement returns
							// non-zero, unlike slot 5.
							processMOVStatement(line, activityList);
							nEndOfArmTooling = 0;
							if (EndOfArmToolingFirst)
							{
								nEndOfArmTooling = 0;
							}
							else
							{
								nEndOfArmTooling = m_numWorkAxes;
							}
							for (int k=0; k < m_numExtAxes; k++)
							{
								String  axisType = m_axisTypes[m_numRobotAxes+k+nEndOfArmTooling];
							}
							processSpotWeldMovStatement(line, match, activityList);
							break;
						case 40:// LIMIT
							alTargetAttr.add(line);
							break;
						case 41: // RCONF
							setConfigTurns(match);
							break;
						case 42: // USER
							m_currentUframeNumber = Integer.parseInt(match.group(1));
							// Stored one higher than written: "///USER 0" gives 1, the same number
							// BASE gives.
							m_currentUframeNumber++;
							break;
						case 44: // TSYNC
							processTSYNCStatement(match, activityList);
						break;
						case 45: // REFP
							processMOVStatement(line, activityList);
							break;

						default: // do nothing
						}
						// Only the first matching slot is used, so a line starts at most one
						// handler.
						break; // exit inner for loop once keyword has been found.
					} else {
						// Reached only when no slot matched; the "OperationComments" and "Honda"
						// styles make a comment activity, other styles keep the line for the
						// attribute list.
						if (i == m_keywords.length - 1) {
							// process line as comment only if we didn't find a match.
							if (uploadStyle.equalsIgnoreCase("OperationComments")|| uploadStyle.equalsIgnoreCase("Honda")) {
							   processComment(line, activityList, "Robot Language");
							} else {
							   commentLines.add(commentCount,"Robot Language:"+ line);
							   commentCount++;
							}

						}
					}
				}
				// Reading stops at an END line, so anything after it is ignored.
				if (line.equalsIgnoreCase("END")) {
					break;
				}
			}
		} // end of try file opener
		catch (IOException e) {
			return 1;
		} 
		catch (ArrayIndexOutOfBoundsException AIOOBE) {
			try {
				bw.write("ERROR-Robot must have an external axis to upload "
						+ "Servo Gun program." + "\n");
			} catch (IOException newIOE) {
				; // not much to do if we can't write to file here.
			}
			return 1;
		}
		return 0;
	}

	// The NPOS definition is split but not checked.
	private void processNposStatement(String npos) throws NumberFormatException
	{
		// The fields are split out but not used.
		String[] npos_split = npos.split("[, \\t]+");
	}

	// Creates the activity list for the job named on the //NAME line
	private Element processNAMEStatement(String line) {
		// The name is the text after the first 'E', e.g. "//NAME JOB1" gives "JOB1".
		Element activityList = super.createActivityList(line.substring(line.indexOf('E') + 1).trim());
		// Each job's activity list is appended to the same resource element.
		super.getResourceElement().appendChild(activityList);
		return activityList;
	}

	// addAttributeList(): Create attribute list from the collected comments. 
	// paramHead is Pre or Post
	private void addAttributeList(Element pActivityList, String paramHead) {
		// Nothing is written when no comments were collected.
		if (commentCount == 0) { 
			return;
		}
		String paramName[] = new String[commentCount];
		String paramValue[] = new String[commentCount];
		for (int i = 0; i < commentCount; i++) {
			// Names run from 1, e.g. with two comments and "Pre" they are PreComment1 and
			// PreComment2.
			paramName[i] = paramHead + "Comment"+ String.valueOf(i + 1);
			paramValue[i] = (String) commentLines.get(i);
		}
		createAttributeList(pActivityList, paramName, paramValue);
		// Only the counter is reset, so later comments are added from index 0 onward.
		commentCount = 0;
	}

	// Method to add only one attribute to a list - creates the needed arrays.
	private void addAttribute(Element pActivityList, String paramName, String paramValue) {
		createAttributeList(pActivityList,
				new String[] { paramName }, new String[] { paramValue });
	}

	// processWAITStatement():
	// Either creates a wait activity or keeps the line as a comment if
	// m_commentWaitSignal is set (uploader setting "CommentWaitSignal").
	private void processWAITStatement(String line, Matcher match,
			Element pActivityList) {
		if (m_commentWaitSignal) {
			processComment(line, pActivityList, "Robot Language");
			return;
		}
		addToArrayList(inputNameNum, match.group(1));
		createActivity(pActivityList, "Wait", line,
				new String[] { "SignalNumber", "SignalValue", "TimeOut" },
				new String[] { match.group(1), match.group(2).toUpperCase(), findValue(line, "T", "0") });
	}

	// processDOUTStatement(): DOUT OT#(n) ON|OFF sets output n for the given time
	private void processDOUTStatement(String line, Matcher match, Element pActivityList, String time) {
		createSetIOActivity(pActivityList, line, match.group(1), match.group(2).toUpperCase(), time);
	}

	// processPULSEStatement(): PULSE OT#(n) T=t sets output n on for t seconds
	private void processPULSEStatement(String line, Matcher match, Element pActivityList) {
		createSetIOActivity(pActivityList, line, match.group(1), "ON", findValue(line, "T", "0"));
	}

	// Creates a set-output activity on output num, named as the IOName setting says ("DO[" gives
	// DO[num], a name without '[' is followed by the number); each output number is recorded once.
	private void createSetIOActivity(Element pActivityList, String line, String num, String value, String time) {
		addToArrayList(outputNameNum, num);
		String signalName = ioName + num;
		if (ioName.endsWith("[")) {
			signalName += "]";
		}
		createActivity(pActivityList, "SetIO", line,
				new String[] { "SignalName", "SignalNumber", "SignalValue", "SignalDuration" },
				new String[] { signalName, num, value, time });
	}

	// processTimerStatement(): TIMER T=t makes a delay of t seconds
	private void processTimerStatement(String line, Element pActivityList) {
		createActivity(pActivityList, "Delay", "Delay." + m_delayCounter++,
				new String[] { "Time" }, new String[] { findValue(line, "T", "0") });
	}

	// processTSYNCStatement(): TSYNC s SNUM=n synchronises with the other robot
	private void processTSYNCStatement(Matcher match, Element pActivityList) {
		createActivity(pActivityList, "Sync", match.group(0).trim(),
				new String[] { "SyncNumber", "SNUM" }, new String[] { match.group(1), match.group(2) });
	}

	// processComment(): a comment activity; "Comment" keeps the text after the quote, "Robot
	// Language" the whole line that could not be uploaded otherwise.
	private void processComment(String line, Element pActivityList, String commentType) {
		String name;
		if (commentType.equals("Comment")) {
			line = line.substring(1).trim();
			name = "Comment." + m_commentCounter++;
		} else {
			name = "RobotLanguage." + m_rbtLangCounter++;
		}
		createActivity(pActivityList, "Comment", name, new String[] { commentType }, new String[] { line });
	}

	// processTagStatement(): 'TAG name names the target of the next move
	private void processTagStatement(String line) {
		m_currentTagPoint = line.substring(4).trim();
	}

	// setConfigTurns(): ///RCONF flip,arm,front/back,R,T,S. The three posture flags give the
	// configuration of the targets that follow, the last three the turn flags of axes 4, 6 and 1.
	private void setConfigTurns(Matcher match) {
		int config = 1 + Integer.parseInt(match.group(1)) + 2 * Integer.parseInt(match.group(2))
				+ 4 * Integer.parseInt(match.group(3));
		saCfgTurns[0] = "Config_" + config;
		for (int i = 1; i < 4; i++) {
			saCfgTurns[i] = match.group(i + 3);
		}
	}

	// processCStatement(): keeps robot target Cxxxx
	private void processCStatement(String line) {
		storeRobotTarget(line, false);
	}

	// processPStatement(): keeps position variable Pxxx
	private void processPStatement(String line) {
		storeRobotTarget(line, true);
	}

	// Keeps a robot target with the current target type, tool, user frame and configuration, and
	// the ///LIMIT lines read before it.
	private void storeRobotTarget(String line, boolean isP) {
		int num = storeAxisTarget(line, isP ? p_listOfRobotTargets : m_listOfRobotTargets,
				isP ? p_targetTypes : m_targetTypes);
		(isP ? p_targetTools : m_targetTools).put(num, m_currentToolNumber);
		(isP ? p_targetUframes : m_targetUframes).put(num, m_currentUframeNumber);
		setAt(isP ? p_cfgTurns : m_cfgTurns, num, saCfgTurns.clone());
		// a target of an earlier job with the same number keeps neither its tag nor its limits
		(isP ? p_tagNames : m_tagNames).remove(num);
		(isP ? p_targetAttr : m_targetAttr).remove(num);
		if (isP) {
			setTargetAttr(num, "P", "PRE");
			lastPnum = num;
		} else {
			setTargetAttr(num, "C", "PRE");
			lastCnum = num;
		}
	}

	// processBCorECStatement(): keeps rail target BCxxxx (slot 4) or external target ECxxxx
	private void processBCorECStatement(String line, int i) {
		if (i == 4) {
			storeAxisTarget(line, m_listOfAuxTargets, m_targetTypesAux);
		} else {
			storeAxisTarget(line, m_listOfExtTargets, m_targetTypesExt);
		}
	}

	// processBPorEXStatement(): keeps rail variable BPxxx (slot 36) or external variable EXxxx
	private void processBPorEXStatement(String line, int i) {
		if (i == 36) {
			storeAxisTarget(line, p_listOfAuxTargets, p_targetTypesAux);
		} else {
			storeAxisTarget(line, p_listOfExtTargets, p_targetTypesExt);
		}
	}

	// Keeps the values of "Xnnn=v1,v2,..." at index nnn of the list, with the current target type.
	// Returns nnn.
	private int storeAxisTarget(String line, ArrayList targets, Hashtable types) {
		String[] parts = line.trim().split("[=, \\t]+");
		int num = Integer.parseInt(parts[0].replaceAll("\\D", ""));
		setAt(targets, num, Arrays.copyOfRange(parts, 1, parts.length));
		types.put(num, m_targetType);
		return num;
	}

	private void setAt(ArrayList a, int index, Object o) {
		while (a.size() <= index) {
			a.add(null);
		}
		a.set(index, o);
	}

	private Object getAt(ArrayList a, int index) {
		return index < a.size() ? a.get(index) : null;
	}

	// setTargetAttr(): gives target j of type "C" or "P" the ///LIMIT lines read since the last
	// target, named tag1, tag2, ... (PRE before the target, POST after it).
	private void setTargetAttr(int j, String targetType, String tag) {
		Hashtable targetAttr = targetType.equals("P") ? p_targetAttr : m_targetAttr;
		if (!targetAttr.containsKey(j)) {
			targetAttr.put(j, new ArrayList());
		}
		ArrayList limits = (ArrayList) targetAttr.get(j);
		for (int i = 0; i < alTargetAttr.size(); i++) {
			limits.add(new String[] { tag + (i + 1), (String) alTargetAttr.get(i) });
		}
		alTargetAttr.clear();
	}

	// processMOVStatement(): a motion activity to the C or P target that the line names, with its
	// BC/EC (BP/EX) values, speed, accuracy, tool and user frame profiles. Returns 1 when the move
	// can't be uploaded: it names no known target, or a joint value lies on an axis with no
	// PulseValue.
	private int processMOVStatement(String line, Element pActivityList) {
		ArrayList kinds = new ArrayList(Arrays.asList(new String[] { "C", "P", "BC", "BP", "EC", "EX" }));
		ArrayList[] targetLists = { m_listOfRobotTargets, p_listOfRobotTargets, m_listOfAuxTargets,
				p_listOfAuxTargets, m_listOfExtTargets, p_listOfExtTargets };
		Hashtable[] targetTypes = { m_targetTypes, p_targetTypes, m_targetTypesAux, p_targetTypesAux,
				m_targetTypesExt, p_targetTypesExt };
		int[][] axes = { null, null, m_bcAxisMapping, m_bcAxisMapping, m_ecAxisMapping, m_ecAxisMapping };
		ArrayList names = new ArrayList();
		ArrayList values = new ArrayList();
		String target = null;
		boolean isP = false;
		boolean joint = false;
		int num = 0;
		Matcher match = Pattern.compile("(?<![A-Z])(B?C|B?P|EC|EX)(\\d+)", Pattern.CASE_INSENSITIVE).matcher(line);
		while (match.find()) {
			int k = kinds.indexOf(match.group(1).toUpperCase());
			int n = Integer.parseInt(match.group(2));
			String[] pulses = (String[]) getAt(targetLists[k], n);
			if (pulses == null) {
				return 1;
			}
			boolean jointValues = Integer.valueOf(JOINT).equals(targetTypes[k].get(n));
			if (k < 2) {
				target = match.group();
				isP = k == 1;
				joint = jointValues;
				num = n;
			}
			if (!addTargetValues(pulses, axes[k], jointValues, names, values)) {
				return 1;
			}
		}
		if (target == null) {
			return 1;
		}

		Matcher motion = Pattern.compile("OV([JLC])", Pattern.CASE_INSENSITIVE).matcher(line);
		String motionLetter = motion.find() ? motion.group(1).toUpperCase() : "L";
		String motionType = motionLetter.equals("J") ? "Joint" : "Linear";
		if (motionLetter.equals("C")) {
			NumCircularMoves = NumCircularMoves == 0 ? 1 : 2;
			motionType = NumCircularMoves == 1 ? "Circular" : "CircularVia";
		} else {
			NumCircularMoves = 0;
		}
		// a move that names no speed keeps the last one
		String[] speedKeys = { "VJ", "V", "VR" };
		for (int i = 0; i < speedKeys.length; i++) {
			String speed = findValue(line, speedKeys[i], null);
			if (speed != null) {
				m_lastSpeed = new String[] { (i == 0 ? "%" : "") + speed, speedKeys[i] + "=" + speed };
			}
		}
		createSpeedProfile(m_lastSpeed[0], m_lastSpeed[1]);
		// PL=n is accuracy n, halved under XRCPositionLevel 8; none is PL=0
		String pl = findValue(line, "PL", "0");
		m_accuracyProfileName = "PL=" + pl;
		createAccuracyProfile(xrc_pl == 8 ? String.valueOf(Double.parseDouble(pl) / 2) : pl, m_accuracyProfileName);

		Hashtable tagNames = isP ? p_tagNames : m_tagNames;
		if (m_currentTagPoint.length() > 0) {
			tagNames.put(num, m_currentTagPoint);
			m_currentTagPoint = "";
		}
		if (tagNames.containsKey(num)) {
			target = (String) tagNames.get(num);
		}
		int tool = ((Integer) (isP ? p_targetTools : m_targetTools).get(num)).intValue();
		int uframe = ((Integer) (isP ? p_targetUframes : m_targetUframes).get(num)).intValue();
		names.addAll(0, Arrays.asList(new String[] { "MotionType", "MotionProfile", "AccuracyProfile",
				"ToolProfile", "ObjectFrameProfile", "Target", "TargetType" }));
		values.addAll(0, Arrays.asList(new String[] { motionType, m_lastSpeed[1], m_accuracyProfileName,
				profileName(tool, toolFileExists, m_toolNumberMapping, m_toolProfileNames),
				profileName(uframe, uframeFileExists, m_uframeNumberMapping, m_uframeProfileNames),
				target, joint ? "Joint" : "Cartesian" }));
		if (!joint) {
			String[] cfgTurns = (String[]) getAt(isP ? p_cfgTurns : m_cfgTurns, num);
			String[] cfgNames = { "Config", "Turn4", "Turn6", "Turn1" };
			for (int i = 0; i < cfgNames.length; i++) {
				names.add(cfgNames[i]);
				values.add(cfgTurns[i]);
			}
		}
		ArrayList limits = (ArrayList) (isP ? p_targetAttr : m_targetAttr).get(num);
		for (int i = 0; i < limits.size(); i++) {
			names.add(((String[]) limits.get(i))[0]);
			values.add(((String[]) limits.get(i))[1]);
		}
		createActivity(pActivityList, "Move", "Move." + m_moveCounter++, names, values);
		return 0;
	}

	// Adds a target's values to a move: pulses converted to joint values, (pulse - ZeroValue.n) /
	// PulseValue.n, of the given axes (the robot's when axes is null), or cartesian values as
	// they are. Returns false when an axis has no PulseValue.
	private boolean addTargetValues(String[] pulses, int[] axes, boolean joint, ArrayList names, ArrayList values) {
		for (int k = 0; k < pulses.length; k++) {
			int axis = axes == null ? k + 1 : axes[k];
			if (!joint) {
				names.add(axes == null ? XYZ[k] : "Joint" + axis);
				values.add(pulses[k]);
				continue;
			}
			if (Double.isNaN(m_resolution[axis - 1])) {
				return false;
			}
			double zero = Double.isNaN(m_zeroOffset[axis - 1]) ? 0 : m_zeroOffset[axis - 1];
			names.add("Joint" + axis);
			values.add(String.valueOf((Double.parseDouble(pulses[k]) - zero) / m_resolution[axis - 1]));
		}
		return true;
	}

	// Name of the tool or user frame profile number n: from the .CND file when it was read, else
	// from the ToolProfile.n / ObjectProfile.n parameter, else from the host's argument.
	private String profileName(int n, boolean fileExists, Hashtable numberMapping, String[] profileNames) {
		String key = String.valueOf(n);
		if (!fileExists && numberMapping.containsKey(key)) {
			return (String) numberMapping.get(key);
		}
		return profileNames[n];
	}

	// Value of "key=value" in the line; a key without '=' gives ON, a missing one the default.
	private String findValue(String line, String key, String defaultValue) {
		Matcher match = Pattern.compile("(?<![A-Z])" + key + "(\\s*=\\s*([-\\d.]+))?(?![A-Z])",
				Pattern.CASE_INSENSITIVE).matcher(line);
		if (!match.find()) {
			return defaultValue;
		}
		return match.group(2) == null ? "ON" : match.group(2);
	}

	// createSpeedProfile(): writes speed profile name once; a value starting with '%' is percent,
	// a VR= name deg/s, any other mm/s.
	private void createSpeedProfile(String value, String name) {
		if (m_listOfSpeedValues.contains(name)) {
			return;
		}
		m_listOfSpeedValues.add(name);
		String basis = name.toUpperCase().startsWith("VR") ? "Angular" : "Absolute";
		if (value.startsWith("%")) {
			basis = "Percent";
			value = value.substring(1);
		}
		createNamedElement(super.getMotionProfileListElement(), "MotionProfile", name,
				new String[] { "MotionBasis", "Speed" }, new String[] { basis, value });
	}

	// createAccuracyProfile(): writes accuracy profile name once
	private void createAccuracyProfile(String value, String name) {
		if (m_listOfAccuracyValues.contains(name)) {
			return;
		}
		m_listOfAccuracyValues.add(name);
		createNamedElement(super.getAccuracyProfileListElement(), "AccuracyProfile", name,
				new String[] { "Value" }, new String[] { value });
	}

	// processToolFile(): TOOL.CND. Each "//TOOL n" entry, named by "///NAME text", becomes a tool
	// profile with the x,y,z,rx,ry,rz line that follows, and names tool n.
	private void processToolFile(File toolFile) throws IOException {
		processCndFile(toolFile, "TOOL", "", m_toolProfileNames, 0,
				super.getToolProfileListElement(), "ToolProfile");
	}

	// processUframeFile(): UFRAME.CND. Each "//UFRAME k" entry with "///NAME text" and "///USER
	// x,y,z,rx,ry,rz" becomes an object frame profile, used after "///USER k" (stored as k+1).
	private void processUframeFile(File uframeFile) throws IOException {
		processCndFile(uframeFile, "UFRAME", "///USER", m_uframeProfileNames, 1,
				super.getObjectFrameProfileListElement(), "ObjectFrameProfile");
	}

	private void processCndFile(File cndFile, String entryKey, String valueKey, String[] profileNames,
			int numberOffset, Element profileList, String profileKind) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(cndFile), prgFileEncoding));
		Pattern entry = Pattern.compile("^//" + entryKey + "\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
		Pattern name = Pattern.compile("^///NAME\\s+(.*)", Pattern.CASE_INSENSITIVE);
		Pattern frame = Pattern.compile("^" + valueKey + "\\s*([-+.\\dE]+(\\s*,\\s*[-+.\\dE]+){5})\\s*$",
				Pattern.CASE_INSENSITIVE);
		int n = -1;
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			Matcher match;
			if ((match = entry.matcher(line)).find()) {
				n = Integer.parseInt(match.group(1)) + numberOffset;
			} else if (n >= 0 && (match = name.matcher(line)).find()) {
				profileNames[n] = match.group(1).trim();
			} else if (n >= 0 && (match = frame.matcher(line)).find()) {
				createNamedElement(profileList, profileKind, profileNames[n], XYZ, match.group(1).split("\\s*,\\s*"));
				n = -1;
			}
		}
		br.close();
	}

	// SVSPOT GUN#(g)PRESS#(p)WTM=w WST=s: a spot weld by gun g
	private void processSpotWeldStatement(String line, Matcher match, Element pActivityList) {
		createSpotWeld(match, 1, pActivityList);
	}

	// A move with spot parameters: after the move, the spot weld at its target (GUN# is group 6)
	private void processSpotWeldMovStatement(String line, Matcher match, Element pActivityList) {
		createSpotWeld(match, 6, pActivityList);
	}

	private void createSpotWeld(Matcher match, int gunGroup, Element pActivityList) {
		createGunActivity(pActivityList, "SpotWeld", "SpotWeld." + m_spotWeldCounter++, match.group(gunGroup),
				new String[] { "PRESS", "WTM", "WST" }, new String[] { match.group(gunGroup + 1),
						match.group(gunGroup + 2), match.group(gunGroup + 3) });
	}

	// SVGUNCL GUN#(g)PRESSCL#(p): a spot dry (gun closed without welding)
	private void processSpotDryStatement(String line, Matcher match, Element pActivityList) {
		createGunActivity(pActivityList, "SpotDry", "SpotDry." + m_spotDryCounter++, match.group(1),
				new String[] { "PRESSCL" }, new String[] { match.group(2) });
	}

	// GUNCHG GUN#(g) PICK: picks gun g's tool, which becomes the mounted tool
	private void processSpotToolPickStatement(String line, Matcher match, Element pActivityList) {
		m_mountedTool = createGunActivity(pActivityList, "ToolPick", "SpotPick." + m_spotPickCounter++,
				match.group(1), new String[0], new String[0]);
		mountedTools.set(0, m_mountedTool);
	}

	// GUNCHG GUN#(g) PLACE: places gun g's tool
	private void processSpotToolPlaceStatement(String line, Matcher match, Element pActivityList) {
		createGunActivity(pActivityList, "ToolPlace", "SpotPlace." + m_spotPlaceCounter++,
				match.group(1), new String[0], new String[0]);
	}

	// Creates a servo gun activity on gun g's tool (Tool.g, else the mounted tool) with the gun's
	// tool axis and the home names. Returns the tool's name.
	private String createGunActivity(Element pActivityList, String type, String name, String gun,
			String[] names, String[] values) {
		int g = Integer.parseInt(gun);
		// The gun is a tool axis, past the positioner axes unless tooling comes first; on a robot
		// without one this throws ArrayIndexOutOfBoundsException, which ends the upload.
		int gunAxis = m_ecAxisMapping[(EndOfArmToolingFirst ? 0 : m_numWorkAxes) + g - 1];
		String tool = m_mountedTool;
		if (g < mountedTools.size() && mountedTools.get(g) != null) {
			tool = (String) mountedTools.get(g);
		}
		ArrayList allNames = new ArrayList(Arrays.asList(new String[] { "Tool", "GunAxis" }));
		ArrayList allValues = new ArrayList(Arrays.asList(new String[] { tool, String.valueOf(gunAxis) }));
		allNames.addAll(Arrays.asList(names));
		allValues.addAll(Arrays.asList(values));
		allNames.addAll(Arrays.asList(new String[] { "WeldHome", "CloseHome", "OpenHome" }));
		allValues.addAll(Arrays.asList(new String[] { weldHome, closeHome, openHome }));
		createActivity(pActivityList, type, name, allNames, allValues);
		return tool;
	}

	// ARCON AC= AV= T= V= RETRY, or ARCON ASF#(n): an arc start activity
	private void processArcOn(String line, Element pActivityList) {
		processArc(line, pActivityList, "ArcStart", "ArcStart." + arcStartCount++, arcStartCond,
				new String[] { "AC", "AV", "T", "V", "RETRY" });
	}

	// ARCOF AC= AV= T= ANTSTK, or ARCOF AEF#(n): an arc end activity
	private void processArcOff(String line, Element pActivityList) {
		processArc(line, pActivityList, "ArcEnd", "ArcEnd." + arcEndCount++, arcEndCond,
				new String[] { "AC", "AV", "T", "ANTSTK" });
	}

	// The labelled conditions that the line gives, or the condition file that it names
	private void processArc(String line, Element pActivityList, String type, String name,
			String[] labels, String[] keys) {
		ArrayList names = new ArrayList();
		ArrayList values = new ArrayList();
		for (int i = 0; i < keys.length; i++) {
			String value = findValue(line, keys[i], null);
			if (value != null) {
				names.add(labels[i]);
				values.add(value);
			}
		}
		Matcher conditionFile = Pattern.compile("#\\((\\d+)\\)").matcher(line);
		if (conditionFile.find()) {
			names.add("ConditionFile");
			values.add(conditionFile.group(1));
		}
		createActivity(pActivityList, type, name, names, values);
	}

	// processCallJobStatement(): CALL JOB:NAME makes a call activity and adds NAME.JBI once to the
	// jobs that main() uploads after this one.
	private void processCallJobStatement(String line, Element pActivityList) {
		Matcher match = Pattern.compile("JOB:\\s*([^\\s]+)", Pattern.CASE_INSENSITIVE).matcher(line);
		match.find();
		createActivity(pActivityList, "Call", "RobotCall." + robotCallNumber++,
				new String[] { "CalledProgram" }, new String[] { match.group(1) });
		addProgramCall(match.group(1) + ".JBI");
	}

	// Adds a job file name to the jobs that main() uploads after the main one
	private void addProgramCall(String robotCallProgramFName) {
		// A name already collected while parsing is not added twice.
		if (programCallNames.indexOf(robotCallProgramFName) < 0) {
			programCallNames.add(programCallCount, robotCallProgramFName);
			programCallNames.trimToSize();
			programCallCount++;
		}
	}

	private void createActivity(Element pActivityList, String type, String name, ArrayList names, ArrayList values) {
		createActivity(pActivityList, type, name, (String[]) names.toArray(new String[0]),
				(String[]) values.toArray(new String[0]));
	}

	// Creates an activity of the given type, name and attributes in the activity list
	private void createActivity(Element pActivityList, String type, String name, String[] names, String[] values) {
		createNamedElement(pActivityList, "Activity", name, names, values).setAttribute("Type", type);
	}

	// Appends an element with a name and its attribute list to the parent
	private Element createNamedElement(Element parent, String tag, String name, String[] names, String[] values) {
		Element element = m_xmlDoc.createElement(tag);
		element.setAttribute("Name", name);
		parent.appendChild(element);
		createAttributeList(element, names, values);
		return element;
	}
}
