/*
 * Declares integer id arrays and integer position constants as public static fields, with no
 * methods and no instance state. A position constant has meaning only against the array it is
 * applied to. The same id can sit at different positions in different arrays, so the order of
 * entries inside each array is part of the contract. The int fields are compile-time constants,
 * which Java copies into any class compiled against them. The arrays are reached through their
 * fields at run time. Being abstract, the class cannot be instantiated directly.
 */
package app.res;

/**
 * Styleable attribute id arrays and the indices of attributes within them.
 */
public abstract class ResourceIds {

    /**
     * A position of 12 needs an array of at least 13 entries. Counting from zero in styleable_a
     * below, position 12 holds 2130969077, while styleable_k holds that same id at position 3.
     * This value cannot be carried from one array to another without checking where the id
     * actually sits.
     */
    public static final int res_A0 = 12;

    /**
     * Twenty-nine entries in ascending numeric order, so valid positions run from 0 to 28.
     * Inserting an id in the middle would shift every later entry up by one. Each position
     * constant pointing past the insertion point would then select a different id without any
     * compile error.
     */
    public static final int[] styleable_a = new int[]{
        2130968700, 2130968707, 2130968708, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 
        2130968965, 2130969006, 2130969037, 2130969038, 2130969077, 2130969212, 2130969220, 2130969226, 
        2130969227, 2130969231, 2130969251, 2130969279, 2130969431, 2130969595, 2130969661, 2130969682, 
        2130969683, 2130969837, 2130969841, 2130969989, 2130970003
    };

    /**
     * Same value as res_A0, but the two are independent compile-time constants. Editing one leaves
     * the other untouched. Because the value is inlined, classes compiled earlier keep the old
     * number until they are rebuilt.
     */
    public static final int res_A2 = 12;

    /**
     * Position 0 is the first entry and is valid for every array here that has at least one entry,
     * including one-element arrays such as styleable_b. It is not valid for the empty styleable_d
     * or styleable_z, where reading element 0 throws ArrayIndexOutOfBoundsException.
     */
    public static final int res_A3 = 0;

    public static final int res_A4 = 4;

    public static final int res_A5 = 17;

    /**
     * Position 25 needs at least 26 entries. styleable_a, the only array declared above this
     * constant, has 29, so 25 is in range for it. Most of the short arrays further down, such as
     * the six-entry styleable_e, are too short for it.
     */
    public static final int res_A6 = 25;

    public static final int res_B0 = 13;

    /**
     * A single entry, so 0 is the only valid position. The id 16842931 also opens styleable_v1,
     * styleable_a2 and styleable_e4, where it likewise sits at position 0.
     */
    public static final int[] styleable_b = new int[]{
        16842931
    };

    public static final int res_B1 = 0;

    public static final int res_B2 = 13;

    public static final int res_B3 = 1;

    public static final int res_B4 = 5;

    public static final int res_B5 = 18;

    public static final int res_B6 = 26;

    public static final int res_C0 = 14;

    /**
     * Another one-element array. Its only id, 16843071, is at position 0 in styleable_j0 but at
     * position 3 in styleable_a6 and position 11 in styleable_q1. This is why a position is
     * resolved per array rather than per id.
     */
    public static final int[] styleable_c = new int[]{
        16843071
    };

    public static final int res_C1 = 1;

    public static final int res_C2 = 14;

    public static final int res_C4 = 6;

    public static final int res_C5 = 19;

    public static final int res_C6 = 27;

    public static final int res_D0 = 15;

    /**
     * Declared with no entries, so its length is 0. A loop over it runs zero times and any indexed
     * read throws ArrayIndexOutOfBoundsException, so none of the position constants can be applied
     * to it.
     */
    public static final int[] styleable_d = new int[]{
    };

    public static final int res_D2 = 15;

    public static final int res_D4 = 7;

    public static final int res_D5 = 20;

    public static final int res_D6 = 28;

    public static final int res_E0 = 16;

    /**
     * Six entries, positions 0 to 5. Every id here except 2130968872 also appears in styleable_a,
     * but at different positions. For example, 2130969212, 2130969841 and 2130970003 are at 3, 4
     * and 5 here and at 13, 26 and 28 there.
     */
    public static final int[] styleable_e = new int[]{
        2130968700, 2130968707, 2130968872, 2130969212, 2130969841, 2130970003
    };

    public static final int res_E2 = 16;

    public static final int res_E3 = 0;

    public static final int res_E4 = 8;

    public static final int res_E5 = 21;

    public static final int res_E6 = 29;

    public static final int res_F0 = 17;

    /**
     * Two entries, so only positions 0 and 1 are valid. Any larger value, such as 19, throws
     * ArrayIndexOutOfBoundsException when used to index it directly.
     */
    public static final int[] styleable_f = new int[]{
        2130969112, 2130969257
    };

    public static final int res_F1 = 0;

    public static final int res_F2 = 19;

    public static final int res_F3 = 1;

    public static final int res_F4 = 9;

    public static final int res_F5 = 22;

    public static final int res_F6 = 30;

    public static final int res_G0 = 18;

    /**
     * Eight entries in ascending order, positions 0 to 7: one lower-numbered id first and seven
     * higher-numbered ids after it. A value of 2 applied here selects 2130968778.
     */
    public static final int[] styleable_g = new int[]{
        16842994, 2130968775, 2130968778, 2130969419, 2130969420, 2130969590, 2130969771, 2130969779
    };

    public static final int res_G2 = 20;

    public static final int res_G3 = 2;

    public static final int res_G5 = 23;

    public static final int res_G6 = 31;

    public static final int res_H0 = 19;

    /**
     * Six entries whose contents match styleable_c5 further down, element for element. They are
     * still two separate array objects: == between them is false while Arrays.equals is true, and
     * an element written into one is not seen through the other.
     */
    public static final int[] styleable_h = new int[]{
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    public static final int res_H2 = 21;

    public static final int res_H5 = 24;

    public static final int res_H6 = 32;

    public static final int res_I0 = 20;

    /**
     * Two entries. 16843161 is at position 1 here, but at position 0 in styleable_j and as the
     * only entry of styleable_d5. The same id is therefore reached through different positions
     * depending on the array.
     */
    public static final int[] styleable_i = new int[]{
        16842960, 16843161
    };

    public static final int res_I3 = 0;

    public static final int res_I4 = 2;

    public static final int res_I5 = 25;

    public static final int res_I6 = 33;

    public static final int res_J0 = 21;

    /**
     * Four entries, positions 0 to 3. It opens with the id that closes styleable_i, followed by
     * the three consecutive ids 16843849 to 16843851 at positions 1 to 3.
     */
    public static final int[] styleable_j = new int[]{
        16843161, 16843849, 16843850, 16843851
    };

    public static final int res_J2 = 0;

    public static final int res_J3 = 1;

    public static final int res_J4 = 3;

    public static final int res_J5 = 26;

    public static final int res_J6 = 34;

    public static final int res_K0 = 22;

    /**
     * Nine entries, positions 0 to 8. The id 2130969077 at position 3 here also appears in several
     * other arrays of this class. Its position there ranges from 0 in styleable_y1 to 12 in
     * styleable_a.
     */
    public static final int[] styleable_k = new int[]{
        16842964, 16843919, 16844096, 2130969077, 2130969113, 2130969405, 2130969406, 2130969407, 
        2130969826
    };

    /**
     * Names differing only by suffix can share a value: res_K and res_K1 are both 0, and res_L and
     * res_L1 are both 1. Nothing in the class ties a constant to a particular array, so the number
     * is all a caller receives.
     */
    public static final int res_K = 0;

    public static final int res_K1 = 0;

    public static final int res_K2 = 1;

    public static final int res_K3 = 2;

    public static final int res_K4 = 4;

    /**
     * Values from 35 upward fit only the longer arrays. 35 is within the 42-entry styleable_n0 and
     * the 127-entry styleable_E, and is exactly the last valid position of the 36-entry
     * styleable_e4. It is out of range for the 29-entry styleable_a.
     */
    public static final int res_K6 = 35;

    public static final int res_L0 = 23;

    public static final int res_L = 1;

    public static final int res_L1 = 1;

    public static final int res_L2 = 2;

    public static final int res_L4 = 5;

    public static final int res_L5 = 0;

    public static final int res_L6 = 36;

    public static final int res_M0 = 24;

    public static final int res_M = 2;

    public static final int res_M1 = 2;

    public static final int res_M2 = 3;

    public static final int res_M4 = 6;

    public static final int res_M5 = 1;

    public static final int res_M6 = 37;

    public static final int res_N0 = 25;

    public static final int res_N = 3;

    public static final int res_N3 = 0;

    public static final int res_N5 = 2;

    public static final int res_N6 = 38;

    public static final int res_O0 = 26;

    public static final int res_O = 4;

    public static final int res_O2 = 1;

    public static final int res_O3 = 1;

    public static final int res_O5 = 3;

    public static final int res_O6 = 39;

    public static final int res_P0 = 27;

    public static final int res_P = 5;

    public static final int res_P2 = 2;

    public static final int res_P3 = 2;

    public static final int res_P5 = 4;

    public static final int res_P6 = 40;

    public static final int res_Q0 = 28;

    public static final int res_Q = 6;

    public static final int res_Q2 = 3;

    public static final int res_Q3 = 3;

    public static final int res_Q4 = 0;

    public static final int res_Q5 = 5;

    public static final int res_Q6 = 41;

    public static final int res_R0 = 29;

    public static final int res_R = 7;

    public static final int res_R2 = 4;

    public static final int res_R3 = 4;

    public static final int res_R4 = 1;

    public static final int res_R5 = 6;

    public static final int res_R6 = 42;

    public static final int res_S0 = 30;

    public static final int res_S = 8;

    public static final int res_S2 = 5;

    public static final int res_S4 = 2;

    public static final int res_S5 = 7;

    public static final int res_S6 = 43;

    public static final int res_T0 = 31;

    public static final int res_T = 9;

    public static final int res_T2 = 7;

    public static final int res_T4 = 3;

    public static final int res_T5 = 8;

    public static final int res_T6 = 44;

    public static final int res_U0 = 32;

    public static final int res_U = 10;

    public static final int res_U2 = 8;

    public static final int res_U4 = 4;

    public static final int res_U5 = 9;

    public static final int res_U6 = 45;

    public static final int res_V0 = 33;

    public static final int res_V = 11;

    public static final int res_V2 = 9;

    public static final int res_V4 = 5;

    public static final int res_V5 = 10;

    public static final int res_V6 = 46;

    public static final int res_W0 = 34;

    public static final int res_W = 12;

    public static final int res_W2 = 10;

    public static final int res_W4 = 6;

    public static final int res_W5 = 12;

    public static final int res_W6 = 47;

    public static final int res_X0 = 35;

    public static final int res_X = 13;

    public static final int res_X4 = 7;

    public static final int res_X5 = 14;

    public static final int res_X6 = 48;

    public static final int res_Y0 = 36;

    public static final int res_Y = 14;

    public static final int res_Y2 = 0;

    public static final int res_Y4 = 8;

    public static final int res_Y6 = 49;

    public static final int res_Z0 = 37;

    public static final int res_Z = 15;

    public static final int res_Z2 = 1;

    public static final int res_Z4 = 9;

    public static final int res_Z5 = 0;

    public static final int res_Z6 = 50;

    public static final int res_a0 = 16;

    /**
     * Four entries made of two consecutive pairs, 2130969817 with 2130969818 and 2130969822 with
     * 2130969823. The numbers between them turn up elsewhere: 2130969819 in styleable_i3, and
     * 2130969820 with 2130969821 in styleable_u3. A position here therefore cannot be found by
     * subtracting the first id.
     */
    public static final int[] styleable_u = new int[]{
        2130969817, 2130969818, 2130969822, 2130969823
    };

    public static final int res_a1 = 39;

    public static final int res_a3 = 2;

    public static final int res_a7 = 51;

    public static final int res_b0 = 17;

    /**
     * Three consecutive ids at positions 0, 1 and 2. Because the run has no gaps, each entry's
     * position equals its distance from the first id. That does not hold for arrays with gaps such
     * as styleable_i5.
     */
    public static final int[] styleable_v = new int[]{
        2130969400, 2130969401, 2130969402
    };

    public static final int res_b1 = 40;

    public static final int res_b3 = 3;

    public static final int res_b6 = 0;

    public static final int res_b7 = 52;

    public static final int res_c0 = 18;

    /**
     * Empty like styleable_d: length 0, so every index, 0 included, is out of range, and code
     * iterating over it sees no entries.
     */
    public static final int[] styleable_z = new int[]{
    };

    public static final int res_c1 = 41;

    public static final int res_c3 = 4;

    public static final int res_c6 = 1;

    public static final int res_c7 = 53;

    public static final int res_d0 = 19;

    /**
     * Four entries: one lower-numbered id at position 0 followed by three higher ones. 2130969986
     * and 2130969987 are adjacent at positions 2 and 3.
     */
    public static final int[] styleable_A = new int[]{
        16843033, 2130969805, 2130969986, 2130969987
    };

    public static final int res_d3 = 5;

    public static final int res_d6 = 2;

    public static final int res_d7 = 54;

    public static final int res_e0 = 20;

    public static final int[] styleable_B = new int[]{
        16843074, 2130969980, 2130969981, 2130969982
    };

    public static final int res_e3 = 6;

    public static final int res_e6 = 3;

    public static final int res_e7 = 55;

    public static final int res_f0 = 21;

    public static final int[] styleable_C = new int[]{
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };

    public static final int res_f3 = 7;

    public static final int res_f6 = 4;

    public static final int res_f7 = 56;

    public static final int res_g0 = 23;

    public static final int res_g1 = 0;

    public static final int res_g2 = 0;

    public static final int res_g3 = 8;

    public static final int res_g6 = 5;

    public static final int res_g7 = 57;

    /**
     * Twenty-two entries, positions 0 to 21. 2130969188, 2130969197, 2130969894 and 2130969951 sit
     * at positions 16, 17, 20 and 21 here. In styleable_K5 they fill positions 12 to 15, because
     * the ids between them here are absent there.
     */
    public static final int[] styleable_D = new int[]{
        16842804, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130969054, 2130969055, 
        2130969056, 2130969057, 2130969059, 2130969060, 2130969061, 2130969062, 2130969081, 2130969149, 
        2130969188, 2130969197, 2130969308, 2130969410, 2130969894, 2130969951
    };

    public static final int res_h1 = 1;

    public static final int res_h2 = 1;

    public static final int res_h3 = 9;

    public static final int res_h6 = 6;

    public static final int res_h7 = 58;

    public static final int res_i2 = 2;

    public static final int res_i6 = 7;

    public static final int res_i7 = 59;

    /**
     * 127 entries, positions 0 to 126. It is long enough for every int constant in this class,
     * whose values top out at 73.
     */
    public static final int[] styleable_E = new int[]{
        16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 
        2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 
        2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 
        2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 
        2130968610, 2130968611, 2130968617, 2130968663, 2130968664, 2130968665, 2130968666, 2130968691, 
        2130968748, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968780, 2130968781, 
        2130968816, 2130968827, 2130968886, 2130968887, 2130968888, 2130968890, 2130968891, 2130968892, 
        2130968893, 2130968918, 2130968920, 2130968942, 2130968975, 2130969028, 2130969033, 2130969034, 
        2130969040, 2130969045, 2130969067, 2130969069, 2130969073, 2130969074, 2130969076, 2130969226, 
        2130969245, 2130969415, 2130969416, 2130969417, 2130969418, 2130969421, 2130969422, 2130969423, 
        2130969424, 2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969631, 2130969632, 
        2130969633, 2130969660, 2130969662, 2130969692, 2130969694, 2130969695, 2130969696, 2130969730, 
        2130969735, 2130969738, 2130969739, 2130969792, 2130969793, 2130969853, 2130969918, 2130969920, 
        2130969921, 2130969922, 2130969924, 2130969925, 2130969926, 2130969927, 2130969939, 2130969940, 
        2130970011, 2130970012, 2130970014, 2130970015, 2130970067, 2130970095, 2130970096, 2130970097, 
        2130970098, 2130970099, 2130970100, 2130970101, 2130970102, 2130970103, 2130970104
    };

    /**
     * One entry, 2130968671, so only position 0 is valid.
     */
    public static final int[] styleable_h0 = new int[]{
        2130968671
    };

    public static final int res_j1 = 0;

    public static final int res_j2 = 3;

    public static final int res_j5 = 0;

    public static final int res_j6 = 8;

    public static final int res_j7 = 60;

    /**
     * Twenty-seven entries, positions 0 to 26. Most of it is a run of ids from 2130968711 to
     * 2130968727 with 2130968716 missing, so 2130968715 is at position 6 and 2130968717 directly
     * after it at position 7.
     */
    public static final int[] styleable_F = new int[]{
        2130968689, 2130968701, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968717, 
        2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 
        2130968726, 2130968727, 2130969228, 2130969229, 2130969307, 2130969495, 2130969499, 2130969603, 
        2130969605, 2130970065, 2130970066
    };

    public static final int res_k1 = 1;

    public static final int res_k2 = 4;

    public static final int res_k3 = 0;

    public static final int[] styleable_G = new int[]{
        16843065, 2130969217, 2130969252, 2130969528, 2130969762, 2130969764, 2130970023, 2130970026, 
        2130970031
    };

    public static final int res_k5 = 1;

    public static final int res_k6 = 9;

    public static final int res_k7 = 61;

    /**
     * Seventeen entries, positions 0 to 16. The seven consecutive ids 2130969133 to 2130969139
     * fill positions 3 to 9, and 2130969077 sits at position 2.
     */
    public static final int[] styleable_H = new int[]{
        2130968622, 2130968709, 2130969077, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 
        2130969138, 2130969139, 2130969221, 2130969522, 2130969594, 2130969623, 2130969625, 2130969626, 
        2130969706
    };

    public static final int res_l = 0;

    public static final int res_l0 = 0;

    public static final int res_l1 = 2;

    public static final int res_l2 = 5;

    public static final int res_l3 = 1;

    public static final int[] styleable_I = new int[]{
        16843072, 2130968950, 2130969273, 2130969748, 2130969756
    };

    public static final int res_l4 = 0;

    public static final int res_l5 = 2;

    public static final int res_l6 = 10;

    /**
     * The preceding constant, res_k7, is 61 and this one is 64, so neighbouring names do not imply
     * neighbouring values. No constant in this run holds 62 or 63.
     */
    public static final int res_l7 = 64;

    /**
     * Twenty-four entries, positions 0 to 23. The ids 2130969440 to 2130969442, 2130969623,
     * 2130969625, 2130969626 and 2130969630 sit at positions 14 to 20 here. styleable_S1 holds the
     * same ids plus 2130969628, which puts 2130969630 at position 7 there instead of 20.
     */
    public static final int[] styleable_J = new int[]{
        16843039, 16843040, 16843840, 2130968709, 2130968734, 2130968735, 2130968736, 2130968737, 
        2130968738, 2130968740, 2130968741, 2130968742, 2130968743, 2130969205, 2130969440, 2130969441, 
        2130969442, 2130969623, 2130969625, 2130969626, 2130969630, 2130969748, 2130969756, 2130969761
    };

    public static final int res_m = 1;

    public static final int res_m2 = 6;

    public static final int res_m3 = 2;

    public static final int res_m5 = 3;

    public static final int res_m6 = 11;

    public static final int res_m7 = 65;

    public static final int[] styleable_i0 = new int[]{
        2130969691, 2130969759
    };

    /**
     * Thirteen entries. Its ids from 2130968966 onward are a subset of the first seven of
     * styleable_G4, lacking 2130968968 and 2130968971. As a result, 2130968969 is at position 10
     * here but 3 there.
     */
    public static final int[] styleable_j0 = new int[]{
        16843071, 16843072, 2130968791, 2130968792, 2130968793, 2130968795, 2130968796, 2130968797, 
        2130968966, 2130968967, 2130968969, 2130968970, 2130968972
    };

    public static final int res_n = 2;

    public static final int res_n3 = 3;

    public static final int res_n5 = 4;

    public static final int res_n6 = 12;

    public static final int res_n7 = 66;

    public static final int[] styleable_k0 = new int[]{
        2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 
        2130968807, 2130968808, 2130968809
    };

    public static final int res_o = 3;

    public static final int res_o0 = 0;

    public static final int res_o2 = 0;

    public static final int res_o3 = 4;

    public static final int res_o5 = 5;

    public static final int res_o6 = 13;

    public static final int res_o7 = 67;

    public static final int[] styleable_m0 = new int[]{
        16843016, 2130968813, 2130968814, 2130968815
    };

    public static final int res_p = 4;

    public static final int res_p0 = 1;

    public static final int res_p2 = 1;

    public static final int res_p3 = 6;

    public static final int res_p4 = 0;

    public static final int res_p5 = 6;

    public static final int res_p6 = 14;

    public static final int res_p7 = 68;

    public static final int res_q2 = 2;

    public static final int res_q = 5;

    public static final int res_q0 = 2;

    public static final int res_q3 = 7;

    public static final int res_q5 = 7;

    public static final int res_q6 = 15;

    public static final int res_q7 = 69;

    public static final int res_r = 6;

    public static final int res_r0 = 3;

    public static final int res_r2 = 3;

    public static final int res_r3 = 8;

    public static final int res_r5 = 8;

    public static final int res_r6 = 16;

    public static final int res_r7 = 70;

    public static final int res_s = 7;

    public static final int res_s0 = 4;

    public static final int res_s2 = 4;

    public static final int res_s3 = 9;

    public static final int res_s4 = 0;

    public static final int res_s5 = 9;

    public static final int res_s6 = 17;

    public static final int res_s7 = 71;

    public static final int res_t0 = 5;

    public static final int res_t = 8;

    public static final int res_t2 = 5;

    public static final int res_t3 = 10;

    public static final int res_t5 = 10;

    public static final int res_t6 = 18;

    public static final int res_t7 = 72;

    public static final int res_u0 = 6;

    public static final int res_u2 = 6;

    public static final int res_u5 = 11;

    public static final int res_u6 = 19;

    /**
     * 73 is the largest value among this class's int constants, so it is in range only for arrays
     * of at least 74 entries, for example styleable_E with 127.
     */
    public static final int res_u7 = 73;

    public static final int res_v0 = 7;

    public static final int res_v2 = 7;

    public static final int res_v5 = 12;

    public static final int res_v6 = 20;

    public static final int res_w = 0;

    /**
     * Forty-two entries, positions 0 to 41: seven lower-numbered ids at 0 to 6, then thirty-five
     * higher ones at 7 to 41.
     */
    public static final int[] styleable_n0 = new int[]{
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968819, 2130968820, 
        2130968824, 2130968825, 2130968828, 2130968829, 2130968830, 2130968832, 2130968833, 2130968834, 
        2130968835, 2130968836, 2130968837, 2130968838, 2130968843, 2130968844, 2130968845, 2130968847, 
        2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130969097, 
        2130969218, 2130969232, 2130969237, 2130969713, 2130969748, 2130969756, 2130969767, 2130969941, 
        2130969957
    };

    public static final int res_w0 = 8;

    public static final int res_w2 = 8;

    public static final int res_w4 = 0;

    public static final int res_w5 = 13;

    public static final int res_w6 = 21;

    /**
     * After res_u7 reached 73, this name starts again at 0, followed by res_x7 at 1 and res_y7 at
     * 2. The letter and digit in a name do not track its value.
     */
    public static final int res_w7 = 0;

    public static final int[] styleable_d1 = new int[]{
        2130968818, 2130968839, 2130968840, 2130968841, 2130969744, 2130969780, 2130969782
    };

    public static final int res_x = 1;

    public static final int res_x0 = 9;

    public static final int res_x2 = 9;

    public static final int res_x3 = 0;

    public static final int res_x4 = 1;

    public static final int res_x5 = 14;

    public static final int res_x6 = 22;

    public static final int res_x7 = 1;

    public static final int[] styleable_e1 = new int[]{
        2130969253, 2130969255, 2130969256
    };

    public static final int res_y = 2;

    public static final int res_y0 = 10;

    public static final int res_y2 = 10;

    public static final int res_y3 = 1;

    public static final int res_y4 = 2;

    public static final int res_y5 = 15;

    public static final int res_y6 = 23;

    public static final int res_y7 = 2;

    public static final int[] styleable_f1 = new int[]{
        2130968861, 2130968864
    };

    public static final int res_z0 = 11;

    public static final int res_z2 = 11;

    public static final int res_z4 = 3;

    public static final int res_z5 = 16;

    public static final int res_z6 = 24;

    public static final int[] styleable_i1 = new int[]{
        2130968862, 2130969473, 2130969746
    };

    /**
     * Twenty-four entries, positions 0 to 23. The consecutive ids 2130969115 through 2130969122
     * fill positions 4 to 11.
     */
    public static final int[] styleable_m1 = new int[]{
        2130968876, 2130968877, 2130968878, 2130968973, 2130969115, 2130969116, 2130969117, 2130969118, 
        2130969119, 2130969120, 2130969121, 2130969122, 2130969132, 2130969199, 2130969498, 2130969724, 
        2130969726, 2130969827, 2130969989, 2130969991, 2130969992, 2130969999, 2130970002, 2130970010
    };

    public static final int[] styleable_n1 = new int[]{
        2130969323, 2130969324
    };

    public static final int[] styleable_o1 = new int[]{
        16843173, 16843551, 16844359, 2130968672, 2130969303
    };

    public static final int[] styleable_p1 = new int[]{
        16843015, 2130968772, 2130968782, 2130968783
    };

    /**
     * More than a hundred entries, opening with 27 lower-numbered ids before the higher ones begin
     * at 2130968677. The long run from 2130969328 upward skips 2130969374, so every entry after
     * that gap is one position lower than a straight count from 2130969328 would give.
     */
    public static final int[] styleable_q1 = new int[]{
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 
        16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 
        16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968677, 2130968680, 2130968729, 
        2130968730, 2130968731, 2130968811, 2130968955, 2130968956, 2130969053, 2130969168, 2130969169, 
        2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 
        2130969178, 2130969179, 2130969180, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 
        2130969208, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 
        2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 
        2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 
        2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 
        2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 
        2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969375, 
        2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 
        2130969388, 2130969404, 2130969578, 2130969579, 2130969639, 2130969647, 2130969653, 2130969686, 
        2130969687, 2130969688, 2130970035, 2130970037, 2130970039, 2130970072
    };

    public static final int[] styleable_r1 = new int[]{
        16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 
        16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 
        16843702, 16843840, 16844091, 16844092, 2130968729, 2130968730, 2130968731, 2130968811, 2130968852, 
        2130968853, 2130968854, 2130968855, 2130968856, 2130968952, 2130968955, 2130968956, 2130969168, 
        2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 
        2130969177, 2130969178, 2130969179, 2130969180, 2130969182, 2130969183, 2130969184, 2130969185, 
        2130969186, 2130969208, 2130969316, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 
        2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 
        2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 
        2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 
        2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 
        2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 
        2130969373, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 
        2130969382, 2130969383, 2130969388, 2130969396, 2130969404
    };

    public static final int[] styleable_s1 = new int[]{
        2130968958, 2130969652
    };

    /**
     * Close to styleable_q1 but not the same. It adds ids such as 16843189, 16843190 and
     * 2130968951, and lacks 2130969346 and 2130969369. Shared ids can therefore sit at different
     * positions: 2130969053 is at 39 here and at 35 in styleable_q1.
     */
    public static final int[] styleable_t1 = new int[]{
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 
        16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 
        16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968677, 2130968680, 
        2130968729, 2130968730, 2130968731, 2130968811, 2130968951, 2130968955, 2130968956, 2130969026, 
        2130969053, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 
        2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969182, 2130969183, 
        2130969184, 2130969185, 2130969186, 2130969208, 2130969328, 2130969329, 2130969330, 2130969331, 
        2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 
        2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969347, 2130969348, 
        2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 
        2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 
        2130969365, 2130969366, 2130969367, 2130969368, 2130969370, 2130969371, 2130969372, 2130969373, 
        2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 
        2130969383, 2130969388, 2130969404, 2130969578, 2130969579, 2130969639, 2130969647, 2130969653, 
        2130969688, 2130970037, 2130970039
    };

    public static final int[] styleable_u1 = new int[]{
        2130969302, 2130969825
    };

    public static final int[] styleable_v1 = new int[]{
        16842931, 2130969319, 2130969320, 2130969322, 2130969374, 2130969386, 2130969387
    };

    public static final int[] styleable_w1 = new int[]{
        2130968688, 2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969007, 
        2130969008, 2130969009, 2130969524
    };

    public static final int[] styleable_x1 = new int[]{
        2130968686, 2130968687, 2130968728, 2130968885, 2130969058, 2130969204, 2130969791, 2130969963
    };

    public static final int[] styleable_y1 = new int[]{
        2130969077
    };

    public static final int[] styleable_z1 = new int[]{
        2130968875, 2130969077, 2130969123, 2130969124, 2130969218, 2130969767, 2130969772
    };

    public static final int[] styleable_A1 = new int[]{
        2130968732, 2130968733
    };

    public static final int[] styleable_D1 = new int[]{
        16842766, 2130968709, 2130968710, 2130968747, 2130969077, 2130969097, 2130969140, 2130969141, 
        2130969218, 2130969230, 2130969497, 2130969679, 2130969713, 2130969748, 2130969756, 2130969767, 
        2130970057
    };

    public static final int[] styleable_E1 = new int[]{
        2130968732
    };

    public static final int[] styleable_G1 = new int[]{
        2130969290, 2130969413
    };

    /**
     * Seven consecutive ids, 2130969189 to 2130969195. Here an entry's position equals its id
     * minus 2130969189, so 2130969192 is at position 3.
     */
    public static final int[] styleable_H1 = new int[]{
        2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195
    };

    public static final int[] styleable_I1 = new int[]{
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969187, 2130969196, 2130969197, 2130969198, 
        2130970044
    };

    public static final int[] styleable_J1 = new int[]{
        16843017, 16843264, 2130969201
    };

    /**
     * Three entries. styleable_O1 below keeps the first and last but leaves out 16842960, so
     * 16842961 is position 2 here but position 1 there.
     */
    public static final int[] styleable_N1 = new int[]{
        16842755, 16842960, 16842961
    };

    public static final int[] styleable_O1 = new int[]{
        16842755, 16842961
    };

    public static final int[] styleable_P1 = new int[]{
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };

    public static final int[] styleable_Q1 = new int[]{
        16843173, 16844052
    };

    public static final int[] styleable_R1 = new int[]{
        2130968674, 2130968744, 2130968766, 2130968974, 2130968995, 2130969246, 2130969247, 2130969248, 2130969249, 2130969621, 2130969716, 2130969717, 2130969721, 2130970074
    };

    public static final int[] styleable_S1 = new int[]{
        2130969440, 2130969441, 2130969442, 2130969623, 2130969625, 2130969626, 2130969628, 2130969630
    };

    /**
     * Nineteen entries, positions 0 to 18. The ten consecutive ids 16843551 to 16843560 fill
     * positions 0 to 9, then come 16843770 and 16843840, then seven higher ids.
     */
    public static final int[] styleable_T1 = new int[]{
        16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968999, 2130969203, 2130969578, 2130969580, 2130970035, 2130970037, 2130970039
    };

    /**
     * Twenty-one entries whose first sixteen, positions 0 to 15, match those of styleable_W1. The
     * tails are offset by one: this array ends with 2130970076 to 2130970080 and W1 with
     * 2130970075 to 2130970079. So 2130970076 is position 16 here and 17 there.
     */
    public static final int[] styleable_U1 = new int[]{
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968999, 2130969203, 2130969578, 2130969580, 2130970037, 2130970039, 2130970076, 2130970077, 2130970078, 2130970079, 2130970080
    };

    public static final int[] styleable_V1 = new int[]{
        2130968999, 2130969053, 2130969203, 2130969300, 2130969580, 2130969639, 2130969641, 2130969642, 2130969643, 2130969644, 2130969783, 2130970037
    };

    public static final int[] styleable_W1 = new int[]{
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968999, 2130969203, 2130969578, 2130969580, 2130970037, 2130970039, 2130970075, 2130970076, 2130970077, 2130970078, 2130970079
    };

    public static final int[] styleable_X1 = new int[]{
        2130969203, 2130969580, 2130969581, 2130969582, 2130969606, 2130969608, 2130969609, 2130970041, 2130970042, 2130970043, 2130970069, 2130970070, 2130970071
    };

    public static final int[] styleable_Y1 = new int[]{
        16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968729, 2130968730, 2130968731, 2130968811, 2130968955, 2130968956, 2130969208, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969388, 2130969404, 2130969496, 2130969501, 2130969527, 2130969531
    };

    public static final int[] styleable_Z1 = new int[]{
        16842927, 16842948, 16843046, 16843047, 16843048, 2130969038, 2130969043, 2130969503, 2130969765
    };

    public static final int[] styleable_a2 = new int[]{
        16842931, 16842996, 16842997, 16843137
    };

    public static final int[] styleable_b2 = new int[]{
        2130969250, 2130969254
    };

    public static final int[] styleable_c2 = new int[]{
        16843436, 16843437
    };

    public static final int[] styleable_d2 = new int[]{
        2130968702, 2130968703, 2130968704, 2130968705, 2130968709
    };

    public static final int[] styleable_e2 = new int[]{
        2130969445, 2130969446, 2130969447, 2130969448, 2130969449, 2130969450
    };

    public static final int[] styleable_f2 = new int[]{
        16843296, 16843916, 2130969066, 2130969775, 2130969776, 2130969777, 2130969778
    };

    /**
     * Twenty-two entries. Its ids 16843191 to 16843194 sit at positions 1 to 4, while the
     * ten-entry styleable_X2 starts with the same four at positions 0 to 3, one place earlier.
     */
    public static final int[] styleable_n2 = new int[]{
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968709, 2130968710, 2130968983, 2130969077, 2130969231, 2130969233, 2130969234, 2130969235, 2130969238, 2130969239, 2130969713, 2130969748, 2130969756, 2130969828, 2130969829, 2130970009
    };

    public static final int[] styleable_I2 = new int[]{
        16842766, 2130968817, 2130969744, 2130969782
    };

    public static final int[] styleable_N2 = new int[]{
        16843277, 2130968709, 2130969012, 2130969013, 2130969014, 2130969015, 2130969601, 2130969693, 2130970109, 2130970110, 2130970111
    };

    public static final int[] styleable_X2 = new int[]{
        16843191, 16843192, 16843193, 16843194, 2130969271, 2130969283, 2130969284, 2130969291, 2130969292, 2130969297
    };

    public static final int[] styleable_i3 = new int[]{
        16843237, 2130968794, 2130968819, 2130968821, 2130968822, 2130968823, 2130968824, 2130969713, 2130969748, 2130969756, 2130969819, 2130969828, 2130969829
    };

    /**
     * Eleven entries, positions 0 to 10. styleable_w3 holds just two of its ids, 2130968782 and
     * 2130970060, which are at positions 5 and 10 here but 0 and 1 there. styleable_g5 holds
     * 2130970060 alone at position 0.
     */
    public static final int[] styleable_j3 = new int[]{
        16843015, 2130968772, 2130968774, 2130968776, 2130968777, 2130968782, 2130968810, 2130968826, 2130969101, 2130969108, 2130970060
    };

    public static final int[] styleable_u3 = new int[]{
        2130969820, 2130969821
    };

    public static final int[] styleable_v3 = new int[]{
        2130969039, 2130969041, 2130969042, 2130969044, 2130969309
    };

    public static final int[] styleable_w3 = new int[]{
        2130968782, 2130970060
    };

    /**
     * Just the pair 2130969748 and 2130969756 at positions 0 and 1. The same two ids recur
     * together elsewhere, for instance in styleable_I at 3 and 4, styleable_J at 21 and 22, and
     * styleable_n0 at 37 and 38.
     */
    public static final int[] styleable_z3 = new int[]{
        2130969748, 2130969756
    };

    public static final int[] styleable_C3 = new int[]{
        2130969966, 2130969967, 2130969968, 2130969969, 2130970027, 2130970028, 2130970029
    };

    /**
     * Three entries that differ from styleable_H3 only at position 0. Positions 1 and 2 select the
     * same two ids, 16844159 and 2130969410, in both.
     */
    public static final int[] styleable_D3 = new int[]{
        16843958, 16844159, 2130969410
    };

    public static final int[] styleable_H3 = new int[]{
        16842804, 16844159, 2130969410
    };

    public static final int[] styleable_L3 = new int[]{
        2130968709, 2130968863, 2130969301
    };

    public static final int[] styleable_M3 = new int[]{
        2130969432, 2130969435, 2130969594, 2130969838, 2130969990
    };

    public static final int[] styleable_S3 = new int[]{
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };

    /**
     * Twenty-three entries, positions 0 to 22. It holds every id of the six-entry styleable_S3
     * except 16843232. 16843230 and 16843231 are at positions 5 and 6 here and at 3 and 4 in S3.
     */
    public static final int[] styleable_T3 = new int[]{
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968673, 2130968959, 2130969238, 2130969239, 2130969604, 2130969763, 2130970017
    };

    public static final int[] styleable_U3 = new int[]{
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969678, 2130969831
    };

    public static final int[] styleable_V3 = new int[]{
        2130969532, 2130969533, 2130969534, 2130969535, 2130969536, 2130969537
    };

    public static final int[] styleable_W3 = new int[]{
        2130968677, 2130968680, 2130969053, 2130969577, 2130969579, 2130969639, 2130969686, 2130969687, 2130969688, 2130970037
    };

    public static final int[] styleable_X3 = new int[]{
        2130969607, 2130969610
    };

    public static final int[] styleable_Y3 = new int[]{
        2130968683, 2130968996, 2130969316, 2130969538, 2130969578, 2130969768
    };

    public static final int[] styleable_Z3 = new int[]{
        2130969016, 2130969317
    };

    public static final int[] styleable_a4 = new int[]{
        2130969889, 2130969890, 2130969891
    };

    public static final int[] styleable_b4 = new int[]{
        16843093, 16843097, 16843173, 2130969439, 2130969748
    };

    public static final int[] styleable_c4 = new int[]{
        2130968615, 2130968709, 2130969077, 2130969269, 2130969270, 2130969275, 2130969276, 2130969280, 2130969281, 2130969282, 2130969294, 2130969295, 2130969296, 2130969297, 2130969306, 2130969521
    };

    public static final int[] styleable_d4 = new int[]{
        2130969211, 2130969278, 2130969523, 2130969623, 2130969628, 2130969630, 2130969748, 2130969756
    };

    /**
     * Thirty-six entries. It opens with 16842931, the lone id of styleable_b, and holds 2130969077
     * at position 8.
     */
    public static final int[] styleable_e4 = new int[]{
        16842931, 16842964, 16842973, 16843039, 2130968750, 2130969041, 2130969042, 2130969064, 2130969077, 2130969211, 2130969270, 2130969272, 2130969274, 2130969275, 2130969276, 2130969277, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969293, 2130969295, 2130969297, 2130969298, 2130969521, 2130969748, 2130969756, 2130969832, 2130969833, 2130969834, 2130969835, 2130970018
    };

    public static final int[] styleable_f4 = new int[]{
        2130968859, 2130969887
    };

    public static final int[] styleable_g4 = new int[]{
        2130968690, 2130969046, 2130969047, 2130969048, 2130969408, 2130969492, 2130969500, 2130969583, 2130969599, 2130969612, 2130969715, 2130969800, 2130969801, 2130969802, 2130969803, 2130969804, 2130970019, 2130970020, 2130970021
    };

    public static final int[] styleable_h4 = new int[]{
        16843126, 16843465, 2130969620
    };

    /**
     * One of several single-entry arrays, alongside styleable_k4, styleable_q4 and styleable_r4
     * nearby. Each accepts only position 0.
     */
    public static final int[] styleable_i4 = new int[]{
        2130969816
    };

    public static final int[] styleable_j4 = new int[]{
        16842972, 16843551, 2130969362, 2130969578, 2130970072
    };

    public static final int[] styleable_k4 = new int[]{
        2130969473
    };

    public static final int[] styleable_m4 = new int[]{
        2130969529, 2130970064
    };

    public static final int[] styleable_n4 = new int[]{
        2130969622, 2130969629
    };

    public static final int[] styleable_o4 = new int[]{
        16842948, 16842987, 16842993, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969318, 2130969712, 2130969790, 2130969806
    };

    public static final int[] styleable_q4 = new int[]{
        2130969263
    };

    public static final int[] styleable_r4 = new int[]{
        2130968739
    };

    public static final int[] styleable_t4 = new int[]{
        16842804, 16843087, 16843088, 2130968709, 2130969017, 2130969020, 2130969077, 2130969200, 2130969219, 2130969594, 2130969828, 2130969829, 2130969988
    };

    /**
     * Twenty-nine entries: seven lower-numbered ids at positions 0 to 6, then twenty-two higher
     * ones at 7 to 28.
     */
    public static final int[] styleable_u4 = new int[]{
        16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968678, 2130968679, 2130968692, 2130968699, 2130968709, 2130968865, 2130968949, 2130969019, 2130969206, 2130969211, 2130969219, 2130969240, 2130969315, 2130969689, 2130969690, 2130969727, 2130969728, 2130969729, 2130969836, 2130969845, 2130970059, 2130970073
    };

    public static final int[] styleable_v4 = new int[]{
        2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968984, 2130968985, 2130968986, 2130968987, 2130968988
    };

    public static final int[] styleable_G4 = new int[]{
        2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971, 2130968972, 2130969748, 2130969756, 2130969828, 2130969829
    };

    public static final int[] styleable_H4 = new int[]{
        16843039, 16843040, 16843840, 2130968709, 2130968734, 2130968977, 2130969748, 2130969756
    };

    /**
     * Twenty-five entries: five lower-numbered ids at positions 0 to 4, then twenty higher ones at
     * 5 to 24.
     */
    public static final int[] styleable_N4 = new int[]{
        16842766, 16842788, 16843078, 16843486, 16843487, 2130969209, 2130969210, 2130969304, 2130969305, 2130969530, 2130969964, 2130969965, 2130969970, 2130969971, 2130969972, 2130969977, 2130969978, 2130969979, 2130969983, 2130969984, 2130969985, 2130970023, 2130970024, 2130970025, 2130970030
    };

    public static final int[] styleable_O4 = new int[]{
        2130969786, 2130969787, 2130969788
    };

    public static final int[] styleable_P4 = new int[]{
        16843039, 2130968613, 2130968681, 2130968706, 2130968709, 2130968710, 2130969077, 2130969493, 2130969748, 2130969756
    };

    public static final int[] styleable_a5 = new int[]{
        16842930, 16843126, 16843131, 16843362, 2130969661
    };

    public static final int[] styleable_b5 = new int[]{
        16842960, 2130968957
    };

    /**
     * Same six ids in the same order as styleable_h, so any position yields the same id from
     * either, though the two fields refer to distinct array objects.
     */
    public static final int[] styleable_c5 = new int[]{
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    public static final int[] styleable_d5 = new int[]{
        16843161
    };

    public static final int[] styleable_e5 = new int[]{
        2130969021
    };

    /**
     * Fourteen entries, positions 0 to 13. The consecutive ids 2130969973, 2130969974 and
     * 2130969975 sit at positions 8 to 10.
     */
    public static final int[] styleable_f5 = new int[]{
        16843044, 16843045, 16843074, 2130969770, 2130969799, 2130969849, 2130969850, 2130969854, 2130969973, 2130969974, 2130969975, 2130970022, 2130970032, 2130970033
    };

    public static final int[] styleable_g5 = new int[]{
        2130970060
    };

    public static final int[] styleable_h5 = new int[]{
        16842754, 16842994, 16843087
    };

    /**
     * Twenty-seven entries, positions 0 to 26. The ids run from 2130969857 to 2130969886 but skip
     * 2130969859, 2130969880 and 2130969883, so the last id is 29 above the first yet sits at
     * position 26.
     */
    public static final int[] styleable_i5 = new int[]{
        2130969857, 2130969858, 2130969860, 2130969861, 2130969862, 2130969863, 2130969864, 2130969865, 2130969866, 2130969867, 2130969868, 2130969869, 2130969870, 2130969871, 2130969872, 2130969873, 2130969874, 2130969875, 2130969876, 2130969877, 2130969878, 2130969879, 2130969881, 2130969882, 2130969884, 2130969885, 2130969886
    };

    public static final int[] styleable_K5 = new int[]{
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969188, 2130969197, 2130969894, 2130969951
    };

    public static final int[] styleable_Y5 = new int[]{
        2130969946
    };

    /**
     * Exactly 74 entries, so positions run from 0 to 73. 73, the largest int value in this class,
     * reaches its final id 2130969844, while 74 would already throw.
     */
    public static final int[] styleable_a6 = new int[]{
        16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968997, 2130968998, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969109, 2130969110, 2130969114, 2130969213, 2130969214, 2130969215, 2130969216, 2130969222, 2130969223, 2130969224, 2130969225, 2130969634, 2130969635, 2130969636, 2130969637, 2130969638, 2130969649, 2130969650, 2130969651, 2130969675, 2130969676, 2130969677, 2130969748, 2130969756, 2130969809, 2130969810, 2130969811, 2130969812, 2130969813, 2130969814, 2130969815, 2130969842, 2130969843, 2130969844
    };

    public static final int[] styleable_v7 = new int[]{
        16842804, 2130969095, 2130969096
    };

    /**
     * Thirty entries, positions 0 to 29. It shares the six consecutive ids 2130968960 to
     * 2130968965 with styleable_a, where they sit at positions 3 to 8, while here they fill
     * positions 5 to 10.
     */
    public static final int[] styleable_z7 = new int[]{
        16842927, 16843072, 2130968773, 2130968873, 2130968874, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130969431, 2130969434, 2130969494, 2130969521, 2130969592, 2130969593, 2130969661, 2130969837, 2130969839, 2130969840, 2130969989, 2130969993, 2130969994, 2130969995, 2130969996, 2130969997, 2130969998, 2130970000, 2130970001
    };

    public static final int[] styleable_A7 = new int[]{
        16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968709
    };

    public static final int[] styleable_B7 = new int[]{
        16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130970035
    };

    public static final int[] styleable_C7 = new int[]{
        16842960, 2130968698, 2130968953, 2130968954, 2130969071, 2130969317, 2130969575, 2130969639, 2130969807, 2130970036, 2130970038
    };

    public static final int[] styleable_D7 = new int[]{
        2130968957, 2130969702, 2130969703, 2130969704, 2130969705
    };

    public static final int[] styleable_E7 = new int[]{
        16842752, 16842970, 2130969624, 2130969627, 2130969962
    };

    public static final int[] styleable_F7 = new int[]{
        16842964, 2130968709, 2130968710
    };

    /**
     * One entry, 16842948. That id also opens styleable_q1, styleable_r1, styleable_t1,
     * styleable_Y1 and styleable_o4 at position 0, but is at position 1 in styleable_Z1.
     */
    public static final int[] styleable_G7 = new int[]{
        16842948
    };

    /**
     * Three entries, positions 0 to 2. The adjacent ids 16842994 and 16842995 fill positions 1 and
     * 2. 16842960 before them also opens styleable_i, styleable_b5 and styleable_C7, in each case
     * at position 0.
     */
    public static final int[] styleable_H7 = new int[]{
        16842960, 16842994, 16842995
    };
}
