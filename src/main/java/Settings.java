/*
 * Builds a panel that shows and edits three timing values held on the computer: the cycle limit
 * and frame delay of the throttle, and the IRQ cycle count. Each slider starts at the computer's
 * current value, and a label beside it echoes the number. The static apply helpers copy one slider
 * into the computer and refresh its label. Values seen at construction are kept, so
 * restoreOriginal can write them back and isUnchanged can compare against them. A button labelled
 * Restore Defaults and a read-only wrapped note complete the layout.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public final class Settings extends JPanel {
	private MemoryBus computer;
	/**
	 * Construction-time snapshot: restoreOriginal writes all three back, and isUnchanged compares
	 * against the cycle and delay ones.
	 */
	private int originalCycles;
	private int originalIrq;
	private int originalMinMillis;	
	private JButton restoreButton;
	private JLabel cycleCountLabel;
	private JLabel cycleCountValue;
	private JLabel minMillisLabel;
	private JLabel minMillisValue;
	private JLabel noteLabel;
	private JLabel irqLabel;
	private JLabel irqValue;
	private JPanel throttlePanel;
	private JPanel irqPanel;
	private JScrollPane noteScrollPane;
	private JSlider cycleSlider;
	private JSlider minMillisSlider;
	private JSlider irqSlider;
	private JTextArea noteTextArea;
	private static String noteText = "The throttle values define the minimum amount of time to run 'x' number of processor cycles. " +
		"Using 'High Quality Sound' will override any changes. Setting 'Minimum Milliseconds' to zero runs the emulation at maximum speed." +
		"\n\nThe IRQ slider can be used to fine tune the 60ms interrupt. Please note the interrupt is not synced to video in Mocha. :)" +	
		"\n\nAll changes are applied immediately.";
	
	public Settings(MemoryBus computer) {	
		this.computer = computer;
		// Read before any slider exists, so these hold exactly what the computer had when the
		// panel was made.
		originalCycles = computer.cycleLimit;
		originalIrq = computer.irqCycles;
		originalMinMillis = computer.frameDelay;
		throttlePanel = new JPanel();
		cycleSlider = new JSlider();
		// The maximum is raised before setValue because a JSlider defaults to a range of 0 to 100
		// and clamps, so a cycle limit of 14000 set first would become 100. A value above 100000
		// is still clamped on the slider, but the label below reads the computer field, not the
		// slider.
		cycleSlider.setMaximum(100000);
		// The change listener is attached further down, after this initial value. Because of that
		// order, building the panel never writes back into the computer.
		cycleSlider.setValue(this.computer.cycleLimit);
		cycleCountLabel = new JLabel();
		cycleCountValue = new JLabel();
		minMillisLabel = new JLabel();
		minMillisValue = new JLabel();
		minMillisSlider = new JSlider();
		// The frame delay range is 0 to 1000; the note text describes 0 as running at maximum
		// speed.
		minMillisSlider.setMaximum(1000);
		minMillisSlider.setValue(this.computer.frameDelay);
		noteLabel = new JLabel();
		irqPanel = new JPanel();
		irqLabel = new JLabel();
		irqSlider = new JSlider();
		irqSlider.setMaximum(100000);
		irqSlider.setValue(this.computer.irqCycles);
		irqValue = new JLabel();
		restoreButton = new JButton();
		noteScrollPane = new JScrollPane();
		noteTextArea = new JTextArea();
		// Outer grid rows are 0 note label, 1 throttle, 2 IRQ, 3 restore button and 4 scrolled
		// note. Only row 4 has weighty, so it takes any extra height.
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		throttlePanel.setLayout(new GridBagLayout());
		throttlePanel.setBorder(BorderFactory.createTitledBorder("Throttle"));
		cycleSlider.addChangeListener(new ChangeHandler(this));
		// Throttle grid rows are 0 cycle label and value, 1 cycle slider across four columns, 2
		// delay label and value, and 3 delay slider.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;		
		throttlePanel.add(cycleSlider, gridBagConstraints);
		cycleCountLabel.setText("Cycle Count:");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		throttlePanel.add(cycleCountLabel, gridBagConstraints1);
		cycleCountValue.setText(String.valueOf(this.computer.cycleLimit));
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.gridwidth = 3;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;		
		gridBagConstraints2.insets = new Insets(0,5,0,0);
		throttlePanel.add(cycleCountValue, gridBagConstraints2);
		minMillisLabel.setText("Minimum Milliseconds:");
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 2;
		gridBagConstraints3.gridwidth = 2;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
		throttlePanel.add(minMillisLabel, gridBagConstraints3);
		minMillisValue.setText(String.valueOf(this.computer.frameDelay));
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 2;
		gridBagConstraints4.gridy = 2;
		gridBagConstraints4.gridwidth = 2;
		gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;		
		gridBagConstraints4.insets = new Insets(0,5,0,0);
		throttlePanel.add(minMillisValue, gridBagConstraints4);
		// Each slider gets its own listener object, and in every case it is attached after the
		// slider's initial setValue.
		minMillisSlider.addChangeListener(new StateChangeForwarder(this));
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 3;
		gridBagConstraints5.gridwidth = 4;
		gridBagConstraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
		throttlePanel.add(minMillisSlider, gridBagConstraints5);
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 1;
		gridBagConstraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints6.anchor = java.awt.GridBagConstraints.NORTHWEST;
		add(throttlePanel, gridBagConstraints6);
		noteLabel.setText("Throttle settings are ignored when 'High Quality Audio' is selected on the 'Config' tab.");
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 0;
		gridBagConstraints7.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints7.insets = new Insets(0,0,5,0);
		add(noteLabel, gridBagConstraints7);
		irqPanel.setLayout(new GridBagLayout());
		irqPanel.setBorder(BorderFactory.createTitledBorder("IRQ"));
		irqLabel.setText("Cycles Between 60ms IRQ:");
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.anchor = java.awt.GridBagConstraints.WEST;
		irqPanel.add(irqLabel, gridBagConstraints8);
		irqSlider.addChangeListener(new ChangeForwarder(this));
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.gridy = 1;
		gridBagConstraints9.gridwidth = 2;
		gridBagConstraints9.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints9.weightx = 1.0;
		irqPanel.add(irqSlider, gridBagConstraints9);
		irqValue.setText(String.valueOf(this.computer.irqCycles));
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints10.insets = new Insets(0,5,0,0);
		irqPanel.add(irqValue, gridBagConstraints10);
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = 2;
		gridBagConstraints11.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints11.anchor = java.awt.GridBagConstraints.NORTHWEST;		
		add(irqPanel, gridBagConstraints11);
		restoreButton.setText("Restore Defaults");
		restoreButton.addActionListener(new ActionForwarder(this));
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.gridx = 0;
		gridBagConstraints12.gridy = 3;
		gridBagConstraints12.anchor = java.awt.GridBagConstraints.SOUTH;
		gridBagConstraints12.insets = new Insets(5,0,0,0);
		add(restoreButton, gridBagConstraints12);
		// Gives the read-only text area the panel colour so the note reads as plain text;
		// updateNoteColors repeats this.
		noteTextArea.setBackground(UIManager.getDefaults().getColor("Panel.background"));
		noteTextArea.setColumns(20);
		noteTextArea.setEditable(false);
		noteTextArea.setLineWrap(true);
		// Five rows by 20 columns set the preferred size; word wrapping keeps the lines within the
		// scroll pane's width.
		noteTextArea.setRows(5);
		noteTextArea.setWrapStyleWord(true);
		noteTextArea.setText(noteText);
		noteScrollPane.setViewportView(noteTextArea);
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridx = 0;
		gridBagConstraints13.gridy = 4;
		gridBagConstraints13.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints13.weightx = 1.0;
		gridBagConstraints13.weighty = 1.0;
		gridBagConstraints13.insets = new Insets(5,0,10,0);
		add(noteScrollPane, gridBagConstraints13);
	}

	/**
	 * Moves each slider, then sets its label from the argument. A value above a slider's maximum
	 * is clamped on the slider but shown unclamped in the label. Any ChangeListener on a slider
	 * fires when its value actually changes.
	 */
	public final void setSliderValues(int cycles, int minMillis, int irq) {
		irqSlider.setValue(irq);
		irqValue.setText(String.valueOf(irq));		
		minMillisSlider.setValue(minMillis);
		minMillisValue.setText(String.valueOf(minMillis));
		cycleSlider.setValue(cycles);
		cycleCountValue.setText(String.valueOf(cycles));	
	}

	/**
	 * Compares only the cycle limit and the frame delay with their construction values.
	 */
	public final boolean isUnchanged() {
		if (computer.cycleLimit == originalCycles && computer.frameDelay == originalMinMillis) {
			return true;
		}
		return false;		
	}

	/**
	 * Copies the current look-and-feel panel colour again; an explicitly set background does not
	 * follow a later look-and-feel change by itself.
	 */
	public final void updateNoteColors() {
		noteTextArea.setBackground(UIManager.getDefaults().getColor("Panel.background"));	
	}	

	/**
	 * These static helpers take the panel explicitly. Each copies the slider into the computer first,
	 * then echoes the stored value in its label.
	 */
	static void applyCycleCount(Settings panel) {
		panel.computer.cycleLimit = panel.cycleSlider.getValue();
		panel.cycleCountValue.setText(String.valueOf(panel.computer.cycleLimit));
	}

	static void applyMinMillis(Settings panel) {
		// These read the slider's current value, which the slider model keeps between 0 and that
		// slider's maximum.
		panel.computer.frameDelay = panel.minMillisSlider.getValue();
		panel.minMillisValue.setText(String.valueOf(panel.computer.frameDelay));
	}
	
	static void applyIrq(Settings panel) {
		panel.computer.irqCycles = panel.irqSlider.getValue();
		panel.irqValue.setText(String.valueOf(panel.computer.irqCycles));
	}

	/**
	 * Writes the construction-time values into the computer before moving the sliders, which also
	 * refreshes the labels.
	 */
	static void restoreOriginal(Settings panel) {
		// All three fields are set before the sliders move, so a listener that copies a slider
		// into the computer during the move writes the original again rather than an intermediate
		// value.
		panel.computer.irqCycles = panel.originalIrq;
		panel.computer.frameDelay = panel.originalMinMillis;
		panel.computer.cycleLimit = panel.originalCycles;
		// The argument order is cycles, minMillis, irq, which differs from the order of the
		// assignments above.
		panel.setSliderValues(panel.originalCycles, panel.originalMinMillis, panel.originalIrq);
	}
}
