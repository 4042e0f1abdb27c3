/*
 * Declares printing a job's pages as PDF to an output stream. It also gives default helpers for
 * walking pages: stepping through optional page ranges, reading those ranges from the attribute
 * set, and making a Graphics2D backed by a tiny image.
 */
package org.lordelio.ext.services;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;

import org.lordelio.toolkit.util.DummyGraphics2D;
import org.lordelio.toolkit.util.DummyPeekGraphics2D;

public interface PdfService {
	/**
	 * Interface fields are implicitly static and final, so every null-job call to getPeekGraphics
	 * returns this one shared instance.
	 */
	Graphics2D dummyGraphics = new DummyGraphics2D();

	void printToPDF(PrinterJob job, OutputStream fileOutputStream, Pageable pages, Printable painter, PrintRequestAttributeSet attrs,
			PageFormat pageFormat) throws PrinterException, IOException;

	/**
	 * With ranges, PageRanges.next gives the next listed page or -1, so ranges 2-4 from page 4
	 * give -1. Without ranges, -1 starts at page 1 and any other page just adds one, with no end.
	 */
	default int getNextPageFromRange(PageRanges pr, int currentPage) {
		if (pr != null) {
			int nextPage = pr.next(currentPage);
			if (nextPage == -1) {
				return -1;
			}
			return nextPage;
		} else {
			if (currentPage == -1) {
				return 1;
			}
			return currentPage + 1;
		}
	}

	/**
	 * Returns null when the set holds no PageRanges attribute, and a null set throws
	 * NullPointerException.
	 */
	default PageRanges getPageRanges(PrintRequestAttributeSet set) {
		return (PageRanges) set.get(PageRanges.class);
	}

	/**
	 * With a job, each call builds a new 1x1 three-byte BGR image and wraps its graphics and the
	 * job in DummyPeekGraphics2D.
	 */
	default Graphics2D getPeekGraphics(PrinterJob job) {
		if (job == null) {
			return dummyGraphics;
		}
		BufferedImage pBand = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D pageGraphics = pBand.createGraphics();
		return new DummyPeekGraphics2D(pageGraphics, job);
	}
}
