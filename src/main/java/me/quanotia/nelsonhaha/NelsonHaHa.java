/*
 * Shows a maximized frame with an image on a blue background, plays a laugh sound, and runs a
 * background thread that steps the ha counter so paint overlays two caption images and the title
 * changes. Paint reads ha and showKeys. When the key bar is shown, paint stores the link text's
 * area in originalWeb, and the mouse listeners test that area for hover and clicks. H toggles the
 * bar, F5 replays the laugh while playing is false, and W opens the browser and then exits.
 */
package me.quanotia.nelsonhaha;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class NelsonHaHa extends JFrame {
    private final Toolkit defaultTk = Toolkit.getDefaultToolkit();
    
    private final Color bgColor = new Color(0, 102, 153);
    
    /**
     * Field initializers run before the constructor body, which reads this image's size straight
     * away; buffImg returns null if reading fails.
     */
    private final BufferedImage nelson = buffImg("nelson.jpg");
    
    private final BufferedImage ha1 = buffImg("ha1.png");
    
    private final BufferedImage ha2 = buffImg("ha2.png");
    
    private final Runnable haRun;
    
    /**
     * 0 means no caption, 1 shows ha1 and "Ha", and 2 or 3 add ha2 and "Ha-Ha!"; it is volatile
     * because the laugh thread writes it and paint reads it on the event thread.
     */
    private volatile int ha = 0;
    
    private boolean showKeys = true;
    
    /**
     * Set true by playLaff and cleared by haRun once ha reaches 3; F5 replays only while it is
     * false, so only one caption thread steps ha at a time.
     */
    private volatile boolean playing;
    
    /**
     * Replaced on every paint and read by the mouse listeners.
     */
    private Rectangle2D originalWeb = new Rectangle2D.Double();
    
    public static void main(String[] args) {
        new NelsonHaHa();
    }

    public NelsonHaHa() {
        setTitle("Nelson: \"\"");
        setSize(defaultTk.getScreenSize());
        // Keeps the frame at least as large as the main image.
        setMinimumSize(new Dimension(nelson.getWidth(), nelson.getHeight()));
        setExtendedState(MAXIMIZED_BOTH);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setIconImage(buffImg("icon.png"));
        Canvas canvas = new Canvas();
        add(canvas);
        setVisible(true);

        // Steps through "Ha" and "Ha-Ha!", then marks the laugh as finished
        haRun = new Runnable() {

            @Override
            public void run() {
                // Trace: 0→1 sets "Ha" and sleeps 600 ms, 1→2 sets "Ha-Ha!" and sleeps 200 ms, 2→3
                // sets "Ha-Ha!" again and sleeps 200 ms, and the next pass sees 3 and returns; the
                // loop condition never ends it.
                while (ha < 4) {
                    if (ha == 3) {
                        playing = false;
                        return;
                    }
                    ha++;
                    String toAdd = "";
                    if (ha == 1) {
                        toAdd = "Ha";
                    } else {
                        toAdd = "Ha-Ha!";
                    }
                    setTitle("Nelson: \"" + toAdd + "\"");
                    repaint();
                    try {
                        Thread.sleep(ha == 1 ? 600 : 200);
                    } catch (InterruptedException i) {
                    }
                }
            }

        };
        playLaff();
        addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getExtendedKeyCode() == KeyEvent.VK_H) {
                    showKeys = !showKeys;
                    repaint();
                }
                if (e.getExtendedKeyCode() == KeyEvent.VK_F5 && !playing) {
                    playLaff();
                }
                if (e.getExtendedKeyCode() == KeyEvent.VK_W) {
                    goToOriginalWebsite();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

        });

        addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // originalWeb is empty until a paint draws the key bar, and again while it is hidden.
                if (originalWeb.contains(e.getPoint())) {
                    goToOriginalWebsite();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }

        });

        addMouseMotionListener(new MouseMotionListener() {

            @Override
            public void mouseDragged(MouseEvent e) {
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                if (originalWeb.contains(e.getPoint())) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }

        });
    }

    class Canvas extends JComponent {

        @Override
        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(bgColor);
            g2.fillRect(0, 0, getWidth(), getHeight());
            // Centred horizontally and resting on the bottom edge; for a 1920-wide canvas and a
            // 600-wide image, x is 660.
            g2.drawImage(nelson, (getWidth() - nelson.getWidth()) / 2, getHeight() - nelson.getHeight(), null);
            if (ha >= 1) {
                // Each caption sits at a fixed offset left of centre, 575 px above the bottom.
                g2.drawImage(ha1, getWidth() / 2 - 450, getHeight() - 575, null);
            }
            if (ha >= 2) {
                g2.drawImage(ha2, getWidth() / 2 - 327, getHeight() - 575, null);
            }
            // With the keys hidden, the link has no clickable area.
            if (!showKeys) {
                // An empty rectangle contains no point, so hover and clicks do nothing.
                originalWeb = new Rectangle2D.Double();
                return;
            }
            g2.setColor(Color.BLACK);
            g2.setComposite(AlphaComposite
                    .getInstance(AlphaComposite.SRC_OVER, 0.5f));
            // A 33 px strip at half opacity along the bottom.
            g2.fillRect(0, getHeight() - 33, getWidth(), 33);
            g2.setColor(Color.WHITE);
            g2.setFont(new Font("Arial", Font.PLAIN, 22));
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Full opacity again, so the text is drawn solid over the translucent strip.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1f));
            // These bounds are measured from the text origin, so getCenterX is about half the text
            // width and subtracting it from the middle centres the string.
            originalWeb = g2.getFont().getStringBounds("Original Website", g2.getFontRenderContext());
            g2.drawString("Original Website", (int) (getWidth() / 2 - originalWeb.getCenterX()), getHeight() - 7);
            // Reuse the bounds as the clickable area for the link
            originalWeb.setRect((getWidth() / 2 - originalWeb.getCenterX() + 7), getHeight(), originalWeb.getMaxX(), g2.getFont().getSize());
        }

    }
    
    /**
     * Resets ha before starting, so a replay draws the captions from the first step.
     */
    private void playLaff(){
        ha = 0;
        try {
            final Clip laff = AudioSystem.getClip();
            // Releases the line once the laugh has played to its end.
            laff.addLineListener(new LineListener() {

                @Override
                public void update(LineEvent event) {
                    // STOP is sent when the clip finishes or is stopped, which closes it.
                    if (event.getType() == LineEvent.Type.STOP) {
                        laff.close();
                    }
                }

            });
            AudioInputStream laffStream = AudioSystem.getAudioInputStream(getClass().getResource("nelson-resources/ha-ha.wav"));
            laff.open(laffStream);
            // Clip.open has already loaded the audio into memory, so the stream can be closed
            // before playback.
            laffStream.close();
            laff.start();
        } catch (LineUnavailableException | IOException | UnsupportedAudioFileException e) {}
        // Audio errors are swallowed above, so the captions still run even when no sound plays.
        new Thread(haRun).start();
        playing = true;
    }

    private BufferedImage buffImg(String fileName) {
        try{
            return ImageIO.read(getClass().getResource("nelson-resources/" + fileName));
        } catch(IOException x){
            // Callers receive null for an unreadable image.
            return null;
        }
    }
    
    private void goToOriginalWebsite(){
        try {
            Desktop.getDesktop().browse(new URI("http://www.nelson-haha.com/"));
            // The program exits only after browse returns; if browse or the URI throws, the frame
            // stays open.
            System.exit(0);
        } catch (IOException | URISyntaxException e) {}
    }

}
