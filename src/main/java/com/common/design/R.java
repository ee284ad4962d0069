package com.common.design;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int material_dialog_in_anim = 2130772003;
        public static final int material_dialog_out_anim = 2130772004;
    }

    public static final class attr {
        private attr() {
        }

        public static final int color_checked = 2130903242;
        public static final int color_tick = 2130903243;
        public static final int color_unchecked = 2130903244;
        public static final int color_unchecked_stroke = 2130903245;
        public static final int draw_circle = 2130903327;
        public static final int duration = 2130903341;
        public static final int enable = 2130903348;
        public static final int stroke_width = 2130903798;
    }

    public static final class color {
        private color() {
        }

        public static final int black_de = 2131034147;
        public static final int card_shadow = 2131034158;
        public static final int colorPrimary = 2131034165;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int action_button_height = 2131099727;
        public static final int action_button_min_width = 2131099728;
        public static final int action_button_padding_horizontal = 2131099729;
        public static final int action_button_text_size = 2131099730;
        public static final int content_title_paddingLeft = 2131099748;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int bg_button_normal = 2131165281;
        public static final int bg_button_pressed = 2131165282;
        public static final int button = 2131165294;
        public static final int material_card = 2131165343;
    }

    public static final class id {
        private id() {
        }

        public static final int btn_negative = 2131230820;
        public static final int btn_neutral = 2131230821;
        public static final int btn_positive = 2131230822;
        public static final int ll_bottom_layout = 2131231099;
        public static final int ll_content_layout = 2131231100;
        public static final int ll_material_layout = 2131231101;
        public static final int multi_choice_item_checkBox = 2131231168;
        public static final int multi_choice_item_title = 2131231169;
        public static final int single_choice_item_checkBox = 2131231317;
        public static final int single_choice_item_title = 2131231318;
        public static final int text = 2131231373;
        public static final int tv_message = 2131231412;
        public static final int tv_title = 2131231415;
    }

    public static final class layout {
        private layout() {
        }

        public static final int material_dialog_layout = 2131427397;
        public static final int material_dialog_list_item_layout = 2131427398;
        public static final int material_dialog_listview_layout = 2131427399;
        public static final int material_dialog_multi_choice_item_layout = 2131427400;
        public static final int material_dialog_single_choice_item_layout = 2131427401;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131689501;
        public static final int cancel = 2131689517;
        public static final int confirm = 2131689523;
    }

    public static final class style {
        private style() {
        }

        public static final int ActionButton = 2131755008;
        public static final int MaterialDialogAnimation = 2131755250;
        public static final int MaterialDialogStyle = 2131755251;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] SmoothCheckBox = {
                2130903242,
                2130903243,
                2130903244,
                2130903245,
                2130903327,
                2130903341,
                2130903348,
                2130903798
        };
        public static final int SmoothCheckBox_color_checked = 0;
        public static final int SmoothCheckBox_color_tick = 1;
        public static final int SmoothCheckBox_color_unchecked = 2;
        public static final int SmoothCheckBox_color_unchecked_stroke = 3;
        public static final int SmoothCheckBox_draw_circle = 4;
        public static final int SmoothCheckBox_duration = 5;
        public static final int SmoothCheckBox_enable = 6;
        public static final int SmoothCheckBox_stroke_width = 7;
    }
}
