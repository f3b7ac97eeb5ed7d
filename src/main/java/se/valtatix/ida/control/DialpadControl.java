/*
 * Builds a keypad of image buttons, one for each DTMF type, laid out three to a row in equal-width
 * columns. Pressing a key sends that key's tone through the call binding given to the constructor.
 * Each key's raised and pressed images are chosen from its digit.
 */
package se.valtatix.ida.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import se.valtatix.ida.CallControlBinding;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.gui.UIHelper;

public class DialpadControl extends Composite {

	private final CallControlBinding mBinding;

	public DialpadControl(Composite parent, int style, CallControlBinding binding) {
		super(parent, style);
		this.mBinding = binding;
		// Equal-width columns filled row by row, so keys are placed in the declaration order of
		// DTMFType.
		setLayout(new GridLayout(3, true));
		createContents();
	}

	private void createContents() {
		for (final CallControlBinding.DTMFType t : CallControlBinding.DTMFType.values()) {
			final Label label = new Label(this, SWT.NONE);
			// Index 0 holds the raised image and 1 the pressed one; each iteration gets its own
			// array, which that key's binding captures.
			final Image[] images = new Image[2];
			switch (t.getDigit()) {
			case '0':
				images[0] = ResourceHolder.Images.KEYPAD_0.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_0_PRESSED.getImage();
				break;
			case '1':
				images[0] = ResourceHolder.Images.KEYPAD_1.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_1_PRESSED.getImage();
				break;
			case '2':
				images[0] = ResourceHolder.Images.KEYPAD_2.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_2_PRESSED.getImage();
				break;
			case '3':
				images[0] = ResourceHolder.Images.KEYPAD_3.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_3_PRESSED.getImage();
				break;
			case '4':
				images[0] = ResourceHolder.Images.KEYPAD_4.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_4_PRESSED.getImage();
				break;
			case '5':
				images[0] = ResourceHolder.Images.KEYPAD_5.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_5_PRESSED.getImage();
				break;
			case '6':
				images[0] = ResourceHolder.Images.KEYPAD_6.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_6_PRESSED.getImage();
				break;
			case '7':
				images[0] = ResourceHolder.Images.KEYPAD_7.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_7_PRESSED.getImage();
				break;
			case '8':
				images[0] = ResourceHolder.Images.KEYPAD_8.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_8_PRESSED.getImage();
				break;
			case '9':
				images[0] = ResourceHolder.Images.KEYPAD_9.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_9_PRESSED.getImage();
				break;
			case '#':
				images[0] = ResourceHolder.Images.KEYPAD_POUND.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_POUND_PRESSED.getImage();
				break;
			case '*':
				images[0] = ResourceHolder.Images.KEYPAD_STAR.getImage();
				images[1] = ResourceHolder.Images.KEYPAD_STAR_PRESSED.getImage();
				break;
			default:
				// Any DTMFType whose digit has no case here stops construction, so a new type
				// needs its images added to this switch.
				throw new IllegalStateException("Unexpected DTMF digit '" + t.getDigit() + "'");
			}
			UIHelper.createImageButton(label, new UIHelper.ImageButtonBinding() {

				@Override
				public Image getTransparentImage() {
					return ResourceHolder.Images.TRANSPARENT_48x48.getImage();
				}

				@Override
				public Image getRaisedImage() {
					return images[0];
				}

				@Override
				public Image getSunkenImage() {
					return images[1];
				}

				@Override
				public void execute() {
					// Sends the tone for this key's type each time the button fires.
					mBinding.sendDTMF(t);
				}
			});
		}
	}
}
