/*
 * Callback asked to save an image that a picture dialog hands over.
 */
package com.alvorio.app.pos.ui;

import java.awt.image.BufferedImage;

public interface IPictureDialogListener {
	void savePicture(BufferedImage image);
}
