package pool;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Tabelle trigonometriche per angoli 0...360, lette da file:
 * coppie di interi separati da spazi, terminate da '#'
 */
public class TrigTable {
	
    /**
     * Indexes 0 to 360 inclusive; sin and cos throw for any other angle.
     */
    int[] sinTable = new int[361];
    int[] cosTable = new int[361];


    public int sin(int a) {
        return sinTable[a];
    }

    public int cos(int a) {
        return cosTable[a];
    }

    public void loadTable(String file) {
        int row = 0;
        stream = type.getResourceAsStream(file);
        data = new DataInputStream(stream);

        try {
            c = (char) data.read();
        } catch (IOException ex) {
        }
        // Tokens are split only on spaces and alternate sin, cos; row advances after each cos, so
        // the file must hold pairs. The table ends at '#', or at the end of the file, where read
        // gives -1.
        while ((c !=  '#')&(c != (char) -1)) {
            while ((c == ' ')&(c !=  '#')) {
                try {
                    c = (char) data.read();
                } catch (Exception e) {
                }
            }
            token = "";
            while ((c != ' ')&(c !=  '#')&(c != (char) -1)) {
                token += c;
                try {
                    c = (char) data.read();
                } catch (Exception e) {
                }
            }
            // string to integer: i valori si alternano tra sin e cos
            try {
                if (nextIsSin) {
                    sinTable[row] = Integer.parseInt(token);
                    nextIsSin = false;
                } else {
                    cosTable[row] = Integer.parseInt(token);
                    nextIsSin = true;
                    row++;
                }
            } catch (NumberFormatException e) {
                // A bad token is skipped without switching tables.
                System.out.println("NumberFomratException lanciata");
            }
        }
        try {
            data.close();
        } catch (IOException ex) {
        }
    }
    InputStream stream;
    DataInputStream data;
    String token = "";//token letto dal file
    int numberTrav = 0;
    boolean nextIsSin = true;//true se il prossimo valore va nella tabella sin
    Class type = this.getClass();//classe usata per caricare le risorse
    char c;

    // calcola il modulo (sempre >= 0)
    public long mod(long x, long y) {
        // Example: mod(-10, 360) gives -10, then 350.
        long result = x - (int) (x / y) * y;
        if (result < 0) {
            result += y;
        }
        return result;
    }

    // sottrae
    public int angleDiff(int x, int y) {
        return x - y;
    }

    // restutuisce il modulo
    public int abs(int a) {
        if (a >= 0) {
            return a;
        }
        return -a;
    }

    // restituisce (2a - b + 180) modulo 360
    public int reflect(int a, int b) {

        // Example: a=30, b=90 gives 210, then 120, then 150.
        int c = (int) mod(a + 180, 360);
        c = (int) mod(c - b, 360);
        return (int) mod(c + a, 360);
    }

    /*
     * cerca il primo angolo (0...180) in cui a - sin cambia segno;
     * il segno di b sceglie tra l'angolo e 360 meno l'angolo
     */
    public int angleOf(int a, int b) {
        int i = 0;
        int c = 0;
        // Needs loadTable first; scans angles 0 to 180 and returns -1 if no sign change is found.
        boolean aSg = a - sin(i) > 0;
        boolean bSg = b > 0;
        while (i <= 180) {
            if ((a - sin(i) >= 0) != aSg) {
                if (bSg == (cos(i) >= 0)) {
                    return i;
                }
                // For i=0 this gives 0, not 360.
                return (int) mod(360 - i, 360);
            }
            i++;
        }
        return -1;
    }

    // ritorna -1 0 o 1 in base al segno di a
    public int sign(int a) {
        if (a > 0) {
            return 1;
        }
        if (a < 0) {
            return -1;
        }
        return 0;
    }

    // radice quadrata intera (metodo di Newton) di value - 1
    public static int isqrt(long value) {
        long temp, g, prev = 0;

        if (value < 0) {
            return 0;
        } else if (value < 3) {
            return 1;
        }
        // Values 0 to 2 already returned 1. Example: value 10 gives 9, 5, 3, 3, so the result is
        // 3.
        temp = value - 1;
        g = temp;
        while (g != prev) {
            prev = g;
            // The +1 rounds the average up.
            g = (prev + temp / prev + 1) / 2;
        }

        return (int) g;
    }
}
