package classes;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class MyFrame extends JFrame {

	/**
	 * The window is shown as soon as it is built. Closing it exits the whole JVM because of
	 * EXIT_ON_CLOSE.
	 */
	public MyFrame()
	{
		// adjust the title bar text
		super("Multiple Panels Example");

		// size the window
		setSize(240, 200);

		// specifies the action taken when the
		// user clicks the window close button
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// create a layout manager for this container
		setLayout(new FlowLayout(FlowLayout.LEFT));

		// create first panel and set its border
		JPanel panel1 = new JPanel();
		// panel2 is added first, so the text fields sit left of the buttons. FlowLayout wraps them
		// when 240 pixels is too narrow.
		panel1.setBorder(new EtchedBorder());

		// add some buttons to the first panel
		panel1.add(new JButton("One"));
		panel1.add(new JButton("Two"));
		panel1.add(new JButton("Three"));

		// create second panel and set its border
		JPanel panel2 = new JPanel();
		panel2.setBorder(new EtchedBorder());

		// add some text fields to the second panel
		panel2.add(new JTextField("11111"));
		panel2.add(new JTextField("22222"));

		// puts a JPanel in the contentPane of this JFrame
		getContentPane().add(panel2);
		
		// then puts the first JPanel after it
		getContentPane().add(panel1);

		// make window visible
		setVisible(true);
	}

	
}
